/*
 * Holds a persisted reference to another entity, split into a type id and a local id, plus an
 * optional presentation string. The target getter resolves the reference in the current transient
 * session, and entityType turns the type id into a type name through the persistent store.
 * Subclasses decide which events belong to them through myEvents.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.toXd
import kotlinx.dnq.xdRequiredIntProp
import kotlinx.dnq.xdRequiredLongProp
import kotlinx.dnq.xdStringProp

abstract class XdDescriptor(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdDescriptor>("Descriptor", SpringStoreContainer)

    var presentation by xdStringProp()

    var typeId by xdRequiredIntProp()
    var localId by xdRequiredLongProp()
    /**
     * The getter rebuilds the id from both stored halves, and the setter writes both halves, so
     * they always come from the same id; typeId 3 with localId 42 gives PersistentEntityId(3, 42).
     */
    var targetEntityID: EntityId
        get() = PersistentEntityId(typeId, localId)
        set(value) {
            typeId = value.typeId
            localId = value.localId
        }

    val target: XdEntity?
        get() {
            // A negative local id means no target, and null is returned without touching the
            // session.
            if (localId < 0) return null
            val txn = DnqUtils.getCurrentTransientSession()
            return try {
                txn.getEntity(targetEntityID).toXd()
            } catch (ex: EntityRemovedInDatabaseException) {
                null
            }
        }

    val entityType: String
        get() {
            // Requires the current persistent session to be a PersistentStoreTransaction; any
            // other session type fails the cast.
            val txn = DnqUtils.getCurrentPersistentSession() as PersistentStoreTransaction
            return txn.getStore().getEntityType(txn, typeId)
        }

    abstract val myEvents : XdQuery<XdEvent>
}
