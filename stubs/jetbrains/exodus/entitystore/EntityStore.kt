// Stand-in for the jetbrains.exodus entity store (in memory): only the members this project calls.
package jetbrains.exodus.entitystore

import jetbrains.exodus.backup.Backupable

interface EntityStore : AutoCloseable {
    val name: String
    /** The data folder of the store. */
    val location: String

    fun beginTransaction(): StoreTransaction
    fun beginReadonlyTransaction(): StoreTransaction
    /** The innermost open transaction begun by the calling thread, or null. */
    val currentTransaction: StoreTransaction?

    override fun close()
}

interface PersistentEntityStore : EntityStore, Backupable {
    override fun beginTransaction(): PersistentStoreTransaction
    override fun beginReadonlyTransaction(): PersistentStoreTransaction
    override val currentTransaction: PersistentStoreTransaction?

    /** The entity with this id in the calling thread's current transaction. */
    fun getEntity(id: EntityId): Entity
    /** The name of a registered entity type; throws for an unknown id. */
    fun getEntityType(txn: PersistentStoreTransaction, entityTypeId: Int): String
    /** The id of a registered entity type; when unknown, a new one if [allowCreate], else -1. */
    fun getEntityTypeId(txn: PersistentStoreTransaction, entityType: String, allowCreate: Boolean): Int
    fun getEntityTypes(txn: PersistentStoreTransaction): List<String>
}

interface StoreTransaction {
    val isReadonly: Boolean
    val isFinished: Boolean

    /** Writes the changes and ends the transaction. */
    fun commit(): Boolean
    /** Drops the changes not yet flushed and ends the transaction. */
    fun abort()
    /** Writes the changes; the transaction stays open. */
    fun flush(): Boolean

    fun newEntity(entityType: String): Entity
    /** Throws [EntityRemovedInDatabaseException] when there is no such entity. */
    fun getEntity(id: EntityId): Entity
    /** All entities of exactly this type, in order of creation. */
    fun getAll(entityType: String): EntityIterable
    /** Entities of exactly this type that have the property. */
    fun findWithProp(entityType: String, propertyName: String): EntityIterable
}
