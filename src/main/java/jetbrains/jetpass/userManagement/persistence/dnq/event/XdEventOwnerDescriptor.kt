/*
 * Persists a descriptor for the owner of events, built through the companion's new with the
 * target's entity id, a presentation name and a uuid. Its events are found by matching
 * XdEvent.targetId against the stored uuid, not by an entity link, and name prefers the live
 * target's name when that target is an XdAuthorityHolder.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.xdRequiredStringProp

open class XdEventOwnerDescriptor(entity: Entity) : XdDescriptor(entity) {
    companion object : XdNaturalEntityType<XdEventOwnerDescriptor>(SpringStoreContainer) {
        /**
         * All three values are set inside the creation block, so the required uuid is present when
         * the entity is created.
         */
        fun new(name: String, entityId: EntityId, uuid: String): XdEventOwnerDescriptor = new {
            targetEntityID = entityId
            presentation = name
            this.uuid = uuid
        }
    }

    var uuid by xdRequiredStringProp()

    override val myEvents: XdQuery<XdEvent> get() = XdEvent.query(XdEvent::targetId eq uuid)

    // Falls back to the stored presentation when the target has no name of its own
    val name: String?
        get() = target.let {
            it as? XdAuthorityHolder
        }?.name ?: presentation
}
