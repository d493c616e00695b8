// Stand-in for kotlinx.dnq entities (XdEntity, toXd, wrapper, session): only the members this project calls.
package kotlinx.dnq

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import kotlinx.dnq.link.XdLinks

abstract class XdEntity(val entity: Entity) {
    val entityId: EntityId get() = entity.id

    /** True until the entity's first flush. */
    val isNew: Boolean get() = (entity as TransientEntity).isNew

    /** True once deleted, also for an entity of an older transaction deleted since. */
    val isRemoved: Boolean get() = (entity as TransientEntity).isRemoved

    /** Deletes the entity: runs destructor(), whose default applies the on-delete policies of its links. */
    open fun delete() {
        XdLinks.delete(this)
    }

    /** Called at flush for each new, changed or removed entity, until nothing more changes. */
    open fun beforeFlush() {}

    /** Called on delete(); a throw vetoes the delete. The default processes the links. */
    open fun destructor() {
        XdLinks.processLinksOnDelete(this)
    }

    override fun equals(other: Any?): Boolean = other is XdEntity && other.entity == entity

    override fun hashCode(): Int = entity.hashCode()

    override fun toString(): String = entity.toString()
}

/** Wraps a raw entity into the class registered for its type. */
@Suppress("UNCHECKED_CAST")
fun <XD : XdEntity> Entity.toXd(): XD = XdModel.wrap(this) as XD

val Entity.wrapper: XdEntity get() = toXd()

/** The current session of this thread. */
val TransientEntityStore.session: TransientStoreSession
    get() = threadSession ?: throw IllegalStateException("No current transient session")
