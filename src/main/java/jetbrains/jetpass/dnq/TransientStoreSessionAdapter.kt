/*
 * Lets a class listen to store session events without writing all three callbacks. Each override
 * here has an empty body, so a subclass overrides only the flush phases it needs. An instance can
 * be added to HubEventsMultiplexer, which forwards every phase to it.
 */
package jetbrains.jetpass.dnq

import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.database.TransientStoreSessionListener

/**
 * A session listener that does nothing; subclasses override the events they need.
 */
abstract class TransientStoreSessionAdapter : TransientStoreSessionListener {
    override fun beforeFlushBeforeConstraints(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {
    }

    override fun beforeFlushAfterConstraints(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {
    }

    override fun flushed(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {
    }
}
