// Stand-in for the jetbrains.exodus entity store (in memory): only the members this project calls.
package jetbrains.exodus.entitystore

import jetbrains.exodus.bindings.ComparableSet
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * A stored entity. It reads and writes in the calling thread's current transaction of its store, so it can be
 * kept and used again in later transactions. Reading a deleted entity gives nothing; writing it throws
 * [EntityRemovedInDatabaseException].
 */
open class PersistentEntity(val store: PersistentEntityStoreImpl, id: EntityId) : Entity {

    final override val id: PersistentEntityId = PersistentEntityId(id)

    open val transaction: PersistentStoreTransaction
        get() = store.currentTransaction ?: throw IllegalStateException("No current transaction")

    override val type: String get() = store.typeName(id.typeId)

    private fun data(): StoredEntity? = transaction.read(id)

    private fun writable(): StoredEntity = transaction.write(id)

    // properties

    override fun getProperty(propertyName: String): Comparable<*>? = data()?.properties?.get(propertyName)?.let(::copyValue)

    override fun setProperty(propertyName: String, value: Comparable<*>): Boolean {
        val copy = copyValue(value)
        return writable().properties.put(propertyName, copy) != copy
    }

    override fun deleteProperty(propertyName: String): Boolean = writable().properties.remove(propertyName) != null

    override val propertyNames: List<String> get() = data()?.properties?.keys?.toList() ?: emptyList()

    // blobs

    override fun getBlob(blobName: String): InputStream? = data()?.blobs?.get(blobName)?.let { ByteArrayInputStream(it) }

    override fun setBlob(blobName: String, blob: InputStream) {
        val bytes = blob.readBytes()
        writable().blobs[blobName] = bytes
    }

    override fun getBlobString(blobName: String): String? = data()?.blobs?.get(blobName)?.toString(Charsets.UTF_8)

    override fun setBlobString(blobName: String, blobString: String): Boolean {
        val bytes = blobString.toByteArray(Charsets.UTF_8)
        return !(writable().blobs.put(blobName, bytes)?.contentEquals(bytes) ?: false)
    }

    override fun deleteBlob(blobName: String): Boolean = writable().blobs.remove(blobName) != null

    override val blobNames: List<String> get() = data()?.blobs?.keys?.toList() ?: emptyList()

    // links (targets that no longer exist are left out)

    override fun getLink(linkName: String): Entity? {
        val txn = transaction
        return txn.read(id)?.links?.get(linkName)?.firstOrNull { txn.exists(it) }?.let { txn.entity(it) }
    }

    override fun setLink(linkName: String, target: Entity?): Boolean {
        val links = writable().links
        if (target == null) {
            return !links.remove(linkName).isNullOrEmpty()
        }
        val targets = linkedSetOf(PersistentEntityId(target.id))
        return links.put(linkName, targets) != targets
    }

    override fun addLink(linkName: String, target: Entity): Boolean =
        writable().links.getOrPut(linkName) { LinkedHashSet() }.add(PersistentEntityId(target.id))

    override fun getLinks(linkName: String): EntityIterable = EntityIterableBase {
        val txn = transaction
        txn.read(id)?.links?.get(linkName)?.filter { txn.exists(it) }?.map { txn.entity(it) } ?: emptyList()
    }

    override fun deleteLink(linkName: String, target: Entity): Boolean {
        val links = writable().links
        val targets = links[linkName] ?: return false
        val removed = targets.remove(PersistentEntityId(target.id))
        if (targets.isEmpty()) links.remove(linkName)
        return removed
    }

    override fun deleteLinks(linkName: String) {
        writable().links.remove(linkName)
    }

    override val linkNames: List<String>
        get() = data()?.links?.filterValues { it.isNotEmpty() }?.keys?.toList() ?: emptyList()

    override fun delete(): Boolean = transaction.delete(id)

    override fun equals(other: Any?): Boolean = other is PersistentEntity && other.id == id && other.store === store

    override fun hashCode(): Int = id.hashCode()

    override fun toString(): String = "${runCatching { type }.getOrDefault("?")}[$id]"

    private companion object {
        /** A ComparableSet is changeable, so the store keeps and hands out copies. */
        fun copyValue(value: Comparable<*>): Comparable<*> = if (value is ComparableSet<*>) value.copy() else value
    }
}

/**
 * An entity read in a given transaction (the snapshot of a change), not in the thread's current one.
 * Writes throw ReadonlyTransactionException when that transaction is read-only.
 */
class ReadOnlyPersistentEntity(private val txn: PersistentStoreTransaction, id: EntityId) : PersistentEntity(txn.store, id) {
    override val transaction: PersistentStoreTransaction get() = txn
}
