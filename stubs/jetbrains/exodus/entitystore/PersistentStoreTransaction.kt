// Stand-in for the jetbrains.exodus entity store (in memory): only the members this project calls.
package jetbrains.exodus.entitystore

import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.exodus.env.ReadonlyTransactionException
import java.util.TreeMap

/**
 * A transaction of [PersistentEntityStoreImpl]. It reads the store as it was when it began (or last flushed)
 * and keeps its own changes apart until [flush] or [commit]; [abort] drops them.
 * Entities it hands out ([PersistentEntity]) work in the calling thread's current transaction.
 */
class PersistentStoreTransaction internal constructor(
    private val storeImpl: PersistentEntityStoreImpl,
    override val isReadonly: Boolean,
    private var base: EntityTable
) : StoreTransaction {

    /** Entities changed by this transaction and not flushed yet; null marks a deleted one. */
    private val changes = LinkedHashMap<PersistentEntityId, StoredEntity?>()
    internal var owners: MutableList<PersistentStoreTransaction>? = null

    override var isFinished: Boolean = false
        private set

    val store: PersistentEntityStoreImpl
        @JvmName("store") get() = storeImpl

    fun getStore(): PersistentEntityStoreImpl = storeImpl

    // state access for entities

    internal fun read(id: EntityId): StoredEntity? {
        val key = PersistentEntityId(id)
        return if (changes.containsKey(key)) changes[key] else base[id.typeId]?.get(id.localId)
    }

    internal fun exists(id: EntityId): Boolean = read(id) != null

    internal fun write(id: EntityId): StoredEntity {
        checkWritable()
        val key = PersistentEntityId(id)
        changes[key]?.let { return it }
        val copy = read(key)?.copy() ?: throw EntityRemovedInDatabaseException(key)
        changes[key] = copy
        return copy
    }

    internal fun delete(id: EntityId): Boolean {
        checkWritable()
        if (!exists(id)) return false
        changes[PersistentEntityId(id)] = null
        return true
    }

    internal fun entity(id: EntityId): PersistentEntity = PersistentEntity(storeImpl, id)

    /** Local ids of the entities of a type, in order of creation. */
    private fun localIds(typeId: Int): List<Long> {
        val table = TreeMap<Long, StoredEntity?>(base[typeId] ?: TreeMap())
        for ((id, data) in changes) {
            if (id.typeId == typeId) {
                if (data == null) table.remove(id.localId) else table[id.localId] = data
            }
        }
        return table.keys.toList()
    }

    private fun checkOpen() = check(!isFinished) { "The transaction is finished" }

    private fun checkWritable() {
        checkOpen()
        if (isReadonly) throw ReadonlyTransactionException()
    }

    // StoreTransaction

    override fun newEntity(entityType: String): Entity {
        checkWritable()
        val typeId = storeImpl.typeIdOrCreate(entityType)
        val id = PersistentEntityId(typeId, storeImpl.nextLocalId(typeId))
        changes[id] = StoredEntity(typeId)
        return entity(id)
    }

    override fun getEntity(id: EntityId): Entity {
        if (!exists(id)) throw EntityRemovedInDatabaseException(id)
        return entity(id)
    }

    override fun getAll(entityType: String): EntityIterable {
        val typeId = storeImpl.typeIdOrNull(entityType) ?: return EntityIterableBase.EMPTY
        return EntityIterableBase { localIds(typeId).map { entity(PersistentEntityId(typeId, it)) } }
    }

    override fun findWithProp(entityType: String, propertyName: String): EntityIterable {
        val typeId = storeImpl.typeIdOrNull(entityType) ?: return EntityIterableBase.EMPTY
        return EntityIterableBase {
            localIds(typeId).asSequence()
                .map { PersistentEntityId(typeId, it) }
                .filter { read(it)?.properties?.containsKey(propertyName) == true }
                .map { entity(it) }
                .toList()
        }
    }

    /**
     * Always returns true in this stub, where the changes are published with no conflict check. In
     * Xodus, flush and commit return false when a concurrent transaction has changed the same data
     * first.
     */
    override fun flush(): Boolean {
        checkOpen()
        if (changes.isNotEmpty()) {
            base = storeImpl.publish(changes)
            changes.clear()
        }
        return true
    }

    override fun commit(): Boolean {
        flush()
        finish()
        return true
    }

    override fun abort() {
        checkOpen()
        changes.clear()
        finish()
    }

    private fun finish() {
        isFinished = true
        storeImpl.finished(this)
    }
}
