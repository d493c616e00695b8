// Stand-in for the webr events multiplexer proxy: only the members this project calls.
package jetbrains.mps.webr.runtime.listeners

import jetbrains.exodus.database.IEntityListener
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EventsMultiplexer

open class EventsMultiplexerProxy(private val eventsMultiplexer: EventsMultiplexer) {
    fun addListener(entityType: String, listener: IEntityListener<Entity>) = eventsMultiplexer.addListener(entityType, listener)

    fun removeListener(entityType: String, listener: IEntityListener<Entity>) = eventsMultiplexer.removeListener(entityType, listener)
}
