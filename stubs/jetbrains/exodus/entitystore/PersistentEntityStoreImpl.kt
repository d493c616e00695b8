// Stand-in for the jetbrains.exodus entity store (in memory): only the members this project calls.
package jetbrains.exodus.entitystore

import jetbrains.exodus.backup.BackupFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.TreeMap

/**
 * The entity store. It keeps its data in memory; it reads [DATA_FILE_NAME] from its data folder when created
 * and writes it there on [close], so a restart finds what was stored. Property values must be Serializable.
 *
 * Transactions see the store as it was when they began (or last flushed) plus their own changes. A flush
 * writes the entities the transaction changed into the store, entity by entity, so two transactions that
 * change the same entity at the same time: the later flush wins.
 */
class PersistentEntityStoreImpl(locationFolder: File) : PersistentEntityStore {

    constructor(location: String) : this(File(location))

    override val name: String = locationFolder.name

    override val location: String = locationFolder.absolutePath

    private val dataFile = File(locationFolder, DATA_FILE_NAME)
    private val lock = Any()
    private val types = LinkedHashMap<String, Int>()
    private val nextLocalIds = HashMap<Int, Long>()
    @Volatile
    internal var committed: EntityTable = HashMap()
        private set
    @Volatile
    private var closed = false
    private val threadTransactions = ThreadLocal.withInitial { ArrayList<PersistentStoreTransaction>() }

    init {
        locationFolder.mkdirs()
        if (dataFile.isFile) {
            val image = ObjectInputStream(dataFile.inputStream().buffered()).use { it.readObject() as StoreImage }
            types.putAll(image.types)
            nextLocalIds.putAll(image.nextLocalIds)
            committed = image.entities
        }
    }

    // transactions

    override fun beginTransaction(): PersistentStoreTransaction = begin(false)

    override fun beginReadonlyTransaction(): PersistentStoreTransaction = begin(true)

    private fun begin(readonly: Boolean): PersistentStoreTransaction {
        check(!closed) { "The entity store in $location is closed" }
        val owners = threadTransactions.get()
        val txn = PersistentStoreTransaction(this, readonly, committed)
        txn.owners = owners
        synchronized(owners) { owners.add(txn) }
        return txn
    }

    override val currentTransaction: PersistentStoreTransaction?
        get() = threadTransactions.get().let { synchronized(it) { it.lastOrNull() } }

    internal fun finished(txn: PersistentStoreTransaction) {
        txn.owners?.let { synchronized(it) { it.remove(txn) } }
    }

    /** Writes the changed entities (null: deleted) into the store; returns the new committed table. */
    internal fun publish(changes: Map<PersistentEntityId, StoredEntity?>): EntityTable = synchronized(lock) {
        check(!closed) { "The entity store in $location is closed" }
        // Conflicting flushes are not detected here: each changed entity is replaced whole, so the
        // later flush wins, whereas a conflicting Xodus flush returns false.
        val next = HashMap(committed)
        val copied = HashSet<Int>()
        for ((id, data) in changes) {
            val table = if (copied.add(id.typeId)) {
                TreeMap<Long, StoredEntity>(next[id.typeId] ?: TreeMap()).also { next[id.typeId] = it }
            } else {
                next.getValue(id.typeId)
            }
            if (data == null) table.remove(id.localId) else table[id.localId] = data
        }
        committed = next
        next
    }

    // entities and types

    override fun getEntity(id: EntityId): Entity =
        (currentTransaction ?: throw IllegalStateException("No current transaction")).getEntity(id)

    override fun getEntityType(txn: PersistentStoreTransaction, entityTypeId: Int): String = typeName(entityTypeId)

    override fun getEntityTypeId(txn: PersistentStoreTransaction, entityType: String, allowCreate: Boolean): Int =
        if (allowCreate) typeIdOrCreate(entityType) else typeIdOrNull(entityType) ?: -1

    override fun getEntityTypes(txn: PersistentStoreTransaction): List<String> = synchronized(lock) { types.keys.toList() }

    internal fun typeName(typeId: Int): String = synchronized(lock) {
        types.entries.firstOrNull { it.value == typeId }?.key
    } ?: throw IllegalArgumentException("No entity type with id $typeId")

    internal fun typeIdOrNull(entityType: String): Int? = synchronized(lock) { types[entityType] }

    internal fun typeIdOrCreate(entityType: String): Int = synchronized(lock) {
        types.getOrPut(entityType) { (types.values.maxOrNull() ?: -1) + 1 }
    }

    internal fun nextLocalId(typeId: Int): Long = synchronized(lock) {
        val id = nextLocalIds[typeId] ?: 0L
        nextLocalIds[typeId] = id + 1
        id
    }

    /** Gives a registered type a new name; its id and entities stay. Does nothing for an unknown type. */
    fun renameEntityType(oldEntityTypeName: String, newEntityTypeName: String) = synchronized(lock) {
        val typeId = types[oldEntityTypeName] ?: return
        require(newEntityTypeName !in types) { "Entity type $newEntityTypeName already exists" }
        types.remove(oldEntityTypeName)
        types[newEntityTypeName] = typeId
    }

    /** Removes a type and all its entities from the store. Does nothing for an unknown type. */
    fun deleteEntityType(entityTypeName: String) = synchronized(lock) {
        val typeId = types.remove(entityTypeName) ?: return
        committed = HashMap(committed).apply { remove(typeId) }
    }

    // data folder and backup

    private fun image(): StoreImage = synchronized(lock) {
        StoreImage(LinkedHashMap(types), HashMap(nextLocalIds), HashMap(committed))
    }

    private fun serializedImage(): ByteArray {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(image()) }
        return bytes.toByteArray()
    }

    /** The store's data file, as it would be written now. */
    override fun getBackupFiles(): List<BackupFile> = listOf(BackupFile(DATA_FILE_NAME, serializedImage()))

    /** Writes the data to the data folder. Later transactions are refused. */
    override fun close() {
        // Data reaches the disk only here. Without close, all changes made since the store was
        // opened are lost, whereas Xodus writes each commit to its log.
        synchronized(lock) {
            if (closed) return
            val tmp = File(dataFile.parentFile, "$DATA_FILE_NAME.tmp")
            tmp.writeBytes(serializedImage())
            Files.move(tmp.toPath(), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            closed = true
        }
    }

    override fun toString(): String = "PersistentEntityStoreImpl($location)"

    companion object {
        /** The file in the data folder that holds the store's data. */
        const val DATA_FILE_NAME = "entity-store.dat"
    }
}
