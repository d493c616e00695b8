// Stand-in for the jetbrains.exodus entity store (in memory): only the members this project calls.
package jetbrains.exodus.entitystore

import java.io.Serializable
import java.util.TreeMap

/**
 * The stored state of one entity. Once a transaction has written it to the store it is never changed again;
 * a transaction that writes an entity works on its own copy.
 */
internal class StoredEntity(
    val typeId: Int,
    val properties: LinkedHashMap<String, Comparable<*>> = LinkedHashMap(),
    val blobs: LinkedHashMap<String, ByteArray> = LinkedHashMap(),
    val links: LinkedHashMap<String, LinkedHashSet<PersistentEntityId>> = LinkedHashMap()
) : Serializable {

    fun copy(): StoredEntity {
        val linksCopy = LinkedHashMap<String, LinkedHashSet<PersistentEntityId>>()
        links.forEach { (name, targets) -> linksCopy[name] = LinkedHashSet(targets) }
        return StoredEntity(typeId, LinkedHashMap(properties), LinkedHashMap(blobs), linksCopy)
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}

/** Committed entities: type id -> local id -> entity. Never changed once published. */
internal typealias EntityTable = Map<Int, TreeMap<Long, StoredEntity>>

/**
 * What the store writes to its data folder (Java serialization) and hands to a backup.
 */
internal class StoreImage(
    val types: LinkedHashMap<String, Int>,
    val nextLocalIds: HashMap<Int, Long>,
    val entities: HashMap<Int, TreeMap<Long, StoredEntity>>
) : Serializable {
    companion object {
        private const val serialVersionUID = 1L
    }
}
