// Stand-in for the jetbrains.exodus entity store (in memory): only the members this project calls.
package jetbrains.exodus.entitystore

import java.io.InputStream

/**
 * A stored object: a type, an id, properties (Comparable values), blobs and named links.
 */
interface Entity {
    val type: String
    val id: EntityId

    fun getProperty(propertyName: String): Comparable<*>?
    /** Returns true when the stored value changed. */
    fun setProperty(propertyName: String, value: Comparable<*>): Boolean
    fun deleteProperty(propertyName: String): Boolean
    val propertyNames: List<String>

    fun getBlob(blobName: String): InputStream?
    fun setBlob(blobName: String, blob: InputStream)
    fun getBlobString(blobName: String): String?
    fun setBlobString(blobName: String, blobString: String): Boolean
    fun deleteBlob(blobName: String): Boolean
    val blobNames: List<String>

    /** The first target of the link, or null. */
    fun getLink(linkName: String): Entity?
    /** Replaces all targets of the link by the given one; null clears the link. */
    fun setLink(linkName: String, target: Entity?): Boolean
    fun addLink(linkName: String, target: Entity): Boolean
    fun getLinks(linkName: String): EntityIterable
    fun deleteLink(linkName: String, target: Entity): Boolean
    fun deleteLinks(linkName: String)
    val linkNames: List<String>

    fun delete(): Boolean
}
