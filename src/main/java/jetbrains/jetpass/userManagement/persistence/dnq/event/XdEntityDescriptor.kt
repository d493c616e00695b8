/*
 * Describes an existing entity: new copies the target's entity id into the type and local id
 * fields and stores an optional presentation. It reports no events of its own, so myEvents is
 * always an empty query.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery

open class XdEntityDescriptor(entity: Entity) : XdDescriptor(entity) {
    companion object : XdNaturalEntityType<XdEntityDescriptor>("EntityDescriptor", SpringStoreContainer) {
        fun new(target: XdEntity, presentation: String? = null): XdEntityDescriptor {
            return new {
                targetEntityID = target.entityId
                this.presentation = presentation
            }
        }
    }

    override val myEvents : XdQuery<XdEvent>
        get() = XdEvent.emptyQuery()
}
