/*
 * Persists a bundle of change events with an optional author and a timestamp. Events link back to
 * the bundle through XdEvent.parent, and a bundle left with no events deletes itself at flush.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.link.XdParentToManyChildrenLink
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.util.XdPropertyCachedProvider
import kotlinx.dnq.util.entityType
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdLink0_1
import org.joda.time.DateTime

class XdPersistentEventBundle(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdPersistentEventBundle>("PersistentEventBundle", SpringStoreContainer) {
        fun new(
                author: XdEventOwnerDescriptor?,
                timestamp: DateTime?
        ): XdPersistentEventBundle = new {
            this.timestamp = timestamp
            this.author = author
        }
    }

    var timestamp by xdDateTimeProp()

    /**
     * Because of CASCADE, deleting this bundle, including the self-deletion in beforeFlush, also
     * deletes the linked owner descriptor.
     */
    var author by xdLink0_1(XdEventOwnerDescriptor, onDelete = OnDeletePolicy.CASCADE)

    /**
     * The children link is built once and cached, and it is the inverse of XdEvent.parent.
     */
    val events by XdPropertyCachedProvider { XdParentToManyChildrenLink(XdEvent::class.entityType, XdEvent::parent, null, true) }

    override fun beforeFlush() {
        super.beforeFlush()
        // a bundle without events is not kept
        if (events.isEmpty) {
            delete()
        }
    }
}
