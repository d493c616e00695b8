package jetbrains.jetpass.dnq

import java.util.concurrent.CopyOnWriteArrayList

import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.database.TransientStoreSessionListener
import jetbrains.exodus.entitystore.EventsMultiplexer

import org.springframework.stereotype.Component

/**
 * The events multiplexer of the store. Registered with the store as a session listener, it hands
 * each session event to the listeners added here, in the order of adding, until they are removed.
 */
@Component("hubEventsMultiplexer")
class HubEventsMultiplexer : EventsMultiplexer(), TransientStoreSessionListener {
    /**
     * CopyOnWriteArrayList lets listeners be added or removed during dispatch. forEach walks a
     * snapshot, so a change takes effect from the next event.
     */
    private val sessionListeners = CopyOnWriteArrayList<TransientStoreSessionListener>()

    fun addTransientStoreSessionListener(listener: TransientStoreSessionListener) {
        // A listener added twice is called twice for each event.
        sessionListeners.add(listener)
    }

    fun removeTransientStoreSessionListener(listener: TransientStoreSessionListener) {
        // Removes one registration only, so a listener added twice is still called once.
        sessionListeners.remove(listener)
    }

    override fun beforeFlushBeforeConstraints(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {
        // A listener that throws stops the later ones from seeing this event, and the exception
        // leaves this method.
        sessionListeners.forEach { it.beforeFlushBeforeConstraints(session, changedEntities) }
    }

    override fun beforeFlushAfterConstraints(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {
        sessionListeners.forEach { it.beforeFlushAfterConstraints(session, changedEntities) }
    }

    override fun flushed(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {
        sessionListeners.forEach { it.flushed(session, changedEntities) }
    }
}
