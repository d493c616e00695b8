// Stand-in for the jetbrains.exodus entity store (in memory): only the members this project calls.
package jetbrains.exodus.query

import jetbrains.exodus.bindings.ComparableSet
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.exodus.query.metadata.ModelMetaData

/**
 * A query condition on entities. [matches] tests one entity (any [Entity], read as it is now);
 * [instantiate] gives the matching entities of a type and its sub types in a transaction.
 */
abstract class NodeBase {

    abstract fun matches(entity: Entity): Boolean

    /**
     * The entities of [entityType] and of its sub types (known from [metaData]) that match, in type order and
     * then in order of creation. Evaluated again on every use.
     */
    open fun instantiate(entityType: String, txn: PersistentStoreTransaction, metaData: ModelMetaData?): EntityIterableBase =
        EntityIterableBase { allOf(entityType, txn, metaData).filter { matches(it) } }

    companion object {
        /** All entities of a type and of its sub types. */
        @JvmStatic
        fun allOf(entityType: String, txn: PersistentStoreTransaction, metaData: ModelMetaData?): List<Entity> {
            val types = listOf(entityType) + (metaData?.getEntityMetaData(entityType)?.allSubTypes ?: emptyList())
            return types.flatMap { txn.getAll(it) }
        }
    }
}

/** Every entity. */
class GetAll : NodeBase() {
    override fun matches(entity: Entity): Boolean = true
}

/**
 * The property equals [value]; a null value matches entities without the property.
 * On a ComparableSet property it matches when the set holds the value.
 */
class PropertyEqual(val name: String, val value: Comparable<*>?) : NodeBase() {
    override fun matches(entity: Entity): Boolean {
        val actual = entity.getProperty(name)
        return when {
            value == null -> actual == null
            actual is ComparableSet<*> && value !is ComparableSet<*> -> actual.any { it == value }
            else -> actual == value
        }
    }
}

/** The string property starts with [starts]; on a ComparableSet property, any of its items does. */
class PropertyStartsWith(val name: String, val starts: String) : NodeBase() {
    override fun matches(entity: Entity): Boolean =
        when (val actual = entity.getProperty(name)) {
            is String -> actual.startsWith(starts)
            is ComparableSet<*> -> actual.any { it is String && it.startsWith(starts) }
            else -> false
        }
}

/** The link holds [to] (by id); a null [to] matches entities without any target on the link. */
class LinkEqual(val name: String, val to: Entity?) : NodeBase() {
    override fun matches(entity: Entity): Boolean {
        val targets = entity.getLinks(name)
        return if (to == null) targets.isEmpty() else targets.any { it.id == to.id }
    }
}
