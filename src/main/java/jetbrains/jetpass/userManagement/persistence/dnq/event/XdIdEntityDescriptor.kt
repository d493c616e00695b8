/*
 * Persists a reference to an entity that carries a uuid, and finds the events recorded against it.
 * The companion's new copies the target's uuid, entity id and presentation into a fresh
 * descriptor; myEvents then matches XdEvent.targetId against the stored id.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.xdRequiredStringProp

/**
 * Entity descriptor that can be persisted and holds reference
 * for an entity with attached uuid.
 */
class XdIdEntityDescriptor(
        entity: Entity
) : XdEntityDescriptor(entity) {
    var id by xdRequiredStringProp()

    companion object : XdNaturalEntityType<XdIdEntityDescriptor>("IdEntityDescriptor", SpringStoreContainer) {
        fun new(target: XdUUIDObject): XdIdEntityDescriptor {
            return new {
                id = target.uuid
                targetEntityID = target.entityId
                presentation = target.presentation
            }
        }
    }

    override val myEvents: XdQuery<XdEvent>
        get() {
            return when {
                // An empty id short-circuits to an empty query, so no events are matched for it.
                id.isEmpty() -> XdEvent.emptyQuery()
                else -> XdEvent.query(XdEvent::targetId eq id)
            }
        }
}
