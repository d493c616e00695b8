/*
 * Gives subclasses extension helpers that add and remove typed entity listeners on a shared events
 * multiplexer, keyed by the receiver's entity type name, after adapting each listener to the
 * legacy listener interface.
 */
package jetbrains.jetpass.userManagement.persistence

import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.asLegacyListener

abstract class BaseConstraints(
        eventsMultiplexerProxy: EventsMultiplexerProxy) {

    private val eventsMultiplexerProxy: EventsMultiplexerProxy

    init {
        this.eventsMultiplexerProxy = eventsMultiplexerProxy
    }

    /**
     * Subscribes under the receiver's entityType string.
     */
    protected fun <XD : XdEntity> XdEntityType<out XD>.subscribe(listener: XdEntityListener<XD>) {

        eventsMultiplexerProxy.addListener(entityType, listener.asLegacyListener());
    }

    protected fun <XD : XdEntity> XdEntityType<out XD>.unsubscribe(listener: XdEntityListener<XD>) {

        eventsMultiplexerProxy.removeListener(entityType, listener.asLegacyListener());
    }

}
