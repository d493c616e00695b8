// Stand-in for the jetbrains.exodus entity store (in memory): only the members this project calls.
package jetbrains.exodus.entitystore.iterate

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityIterable

/**
 * An entity result computed by [entities] each time it is used.
 */
open class EntityIterableBase(private val entities: () -> List<Entity>) : EntityIterable {

    /** The iterable this one is built on; itself here. */
    open val source: EntityIterableBase get() = this

    override fun iterator(): Iterator<Entity> = entities().iterator()

    override fun size(): Long = entities().size.toLong()

    override fun isEmpty(): Boolean = entities().isEmpty()

    override fun skip(number: Int): EntityIterable = EntityIterableBase { entities().drop(number) }

    override fun take(number: Int): EntityIterable = EntityIterableBase { entities().take(number) }

    override val first: Entity? get() = entities().firstOrNull()

    override fun union(right: EntityIterable): EntityIterable = EntityIterableBase {
        val seen = HashSet<EntityId>()
        (entities().asSequence() + right.asSequence()).filter { seen.add(it.id) }.toList()
    }

    companion object {
        @JvmField
        val EMPTY: EntityIterableBase = EntityIterableBase { emptyList() }
    }
}
