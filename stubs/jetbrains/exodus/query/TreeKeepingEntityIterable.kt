// Stand-in for the jetbrains.exodus entity store (in memory): only the members this project calls.
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.iterate.EntityIterableBase

/**
 * The result of a query of [entityType] by the condition [tree]; [entities] computes it on every use.
 */
open class TreeKeepingEntityIterable(
    val entityType: String,
    val tree: NodeBase,
    entities: () -> List<Entity>
) : EntityIterableBase(entities)
