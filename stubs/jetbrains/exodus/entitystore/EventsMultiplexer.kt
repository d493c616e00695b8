// Stand-in for the jetbrains.exodus entity store (in memory): only the members this project calls.
package jetbrains.exodus.entitystore

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Entity listeners by entity type name. The layer above decides what a listener is and calls the listeners of a
 * type when its entities change (this class only keeps them).
 */
open class EventsMultiplexer {
    private val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<Any>>()

    open fun addListener(entityType: String, listener: Any) {
        listeners.computeIfAbsent(entityType) { CopyOnWriteArrayList() }.add(listener)
    }

    open fun removeListener(entityType: String, listener: Any) {
        listeners[entityType]?.remove(listener)
    }

    /** The listeners of exactly this entity type, in order of adding. */
    open fun getListeners(entityType: String): List<Any> = listeners[entityType]?.toList() ?: emptyList()
}
