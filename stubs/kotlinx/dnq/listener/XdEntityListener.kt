// Stand-in for kotlinx.dnq.listener (entity listeners on the events multiplexer): only the members this project calls.
package kotlinx.dnq.listener

import jetbrains.exodus.database.IEntityListener
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EventsMultiplexer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd

/**
 * Only these five synchronous callbacks exist here. The library's XdEntityListener also declares
 * asynchronous callbacks, and before-constraints and after-constraints callbacks for added and
 * removed entities.
 */
interface XdEntityListener<in XD : XdEntity> {
    fun addedSync(added: XD) {}
    fun updatedSync(old: XD, current: XD) {}
    fun removedSync(removed: XD) {}
    fun updatedSyncBeforeConstraints(old: XD, current: XD) {}
    fun updatedSyncAfterConstraints(old: XD, current: XD) {}
}

/** The legacy listener calling this one; equal for the same listener, so it can be removed again. */
private class LegacyListener<XD : XdEntity>(val listener: XdEntityListener<XD>) : IEntityListener<Entity> {
    override fun addedSync(added: Entity) = listener.addedSync(added.toXd())
    override fun updatedSync(old: Entity, current: Entity) = listener.updatedSync(old.toXd(), current.toXd())
    override fun removedSync(removed: Entity) = listener.removedSync(removed.toXd())
    override fun updatedSyncBeforeConstraints(old: Entity, current: Entity) =
            listener.updatedSyncBeforeConstraints(old.toXd(), current.toXd())
    override fun updatedSyncAfterConstraints(old: Entity, current: Entity) =
            listener.updatedSyncAfterConstraints(old.toXd(), current.toXd())

    override fun equals(other: Any?) = other is LegacyListener<*> && other.listener == listener
    override fun hashCode() = listener.hashCode()
}

fun <XD : XdEntity> XdEntityListener<XD>.asLegacyListener(): IEntityListener<Entity> = LegacyListener(this)

fun <XD : XdEntity> EventsMultiplexer.addListener(entityType: XdEntityType<XD>, listener: XdEntityListener<XD>) =
        addListener(entityType.entityType, listener.asLegacyListener())

fun <XD : XdEntity> EventsMultiplexer.removeListener(entityType: XdEntityType<XD>, listener: XdEntityListener<XD>) =
        removeListener(entityType.entityType, listener.asLegacyListener())
