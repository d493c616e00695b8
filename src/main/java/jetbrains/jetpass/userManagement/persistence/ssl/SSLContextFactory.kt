/*
 * Builds and caches SSLContext instances per key store, pairing that store's key managers with
 * trust managers loaded from XdTrustStore. Contexts live in a concurrent map keyed by the store's
 * local entity id. Two entity listeners on the events multiplexer evict entries when key stores
 * change, or when certificates that affect trust change. startListen must run before the cache
 * follows entity changes, and stopListen detaches both listeners.
 */
package jetbrains.jetpass.userManagement.persistence.ssl

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

import javax.annotation.PostConstruct
import javax.annotation.PreDestroy
import javax.inject.Inject
import javax.inject.Named
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

import jetbrains.exodus.entitystore.EventsMultiplexer
import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore
import jetbrains.jetpass.userManagement.persistence.dnq.XdTrustStore

import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.listener.removeListener
import kotlinx.dnq.util.hasChanges

import org.springframework.context.annotation.Scope

@Named("sslContextFactory")
@Scope("local")
class SSLContextFactory @Inject constructor(private val eventsMultiplexer: EventsMultiplexer) {

    /**
     * Every cached context shares the same trust managers, so a relevant certificate change clears
     * all entries, while a key store change evicts only its own slot.
     */
    private val cache: ConcurrentHashMap<Long, SSLContext> = ConcurrentHashMap()
    private val keyStoreListener = KeyStoreListener()
    private val trustStoreEntryListener = TrustStoreEntryListener()

    /**
     * Read on each create, so a new value affects only contexts built afterwards; cached ones keep
     * their protocol until evicted.
     */
    var protocol = "TLS"

    private inner class KeyStoreListener : XdEntityListener<XdKeyStore> {
        override fun updatedSync(old: XdKeyStore, current: XdKeyStore) {
            invalidate(old)
        }

        override fun removedSync(removed: XdKeyStore) {
            invalidate(removed)
        }
    }

    private inner class TrustStoreEntryListener : XdEntityListener<XdCertificate> {
        override fun updatedSync(old: XdCertificate, current: XdCertificate) {
            // Only edits to the certificate content or the disabled flag clear the cache; other
            // certificate edits leave contexts in place.
            if (old.hasChanges(XdCertificate::certificate) || old.hasChanges(XdCertificate::disabled)) {
                invalidateAll()
            }
        }

        override fun removedSync(removed: XdCertificate) {
            // Adding or removing a disabled certificate leaves cached contexts untouched.
            if (!removed.disabled) {
                invalidateAll()
            }
        }

        override fun addedSync(added: XdCertificate) {
            if (!added.disabled){
                invalidateAll()
            }
        }
    }

    @PostConstruct
    fun startListen() {
        eventsMultiplexer.addListener(XdKeyStore, keyStoreListener)
        eventsMultiplexer.addListener(XdCertificate, trustStoreEntryListener)
    }

    @PreDestroy
    fun stopListen() {
        eventsMultiplexer.removeListener(XdKeyStore, keyStoreListener)
        eventsMultiplexer.removeListener(XdCertificate, trustStoreEntryListener)
    }

    fun getSSLContext(store: XdKeyStore?): SSLContext {
        val key = store.getLocalId()
        var context = cache[key]
        if (context == null) {
            // A null store yields null key managers, so the context is initialised without local
            // keys.
            val keyManagers = store?.loadKeyManagers()
            val trustManagers = XdTrustStore.loadTrustManagers()
            val newCachedContext = create(keyManagers, trustManagers)

            // Two threads missing at once may both build a context; putIfAbsent keeps the first
            // stored one and the other caller returns that, dropping its own.
            context = cache.putIfAbsent(key, newCachedContext)
            if (context == null) {
                context = newCachedContext
            }
        }
        return context
    }

    private fun invalidateAll() {
        cache.clear()
    }

    private fun invalidate(store: XdKeyStore) {
        cache.remove(store.getLocalId())
    }

    // A missing store (or one without an id) maps to a shared Long.MIN_VALUE cache slot
    private fun XdKeyStore?.getLocalId(): Long {
        return this?.entityId?.localId ?: Long.MIN_VALUE
    }

    companion object {
        private val SECURE_RANDOM = SecureRandom()
    }

    private fun create(keyManagers: Array<KeyManager>?, trustManagers: Array<TrustManager>?): SSLContext {
        // Throws NoSuchAlgorithmException if the protocol name is not supported by any provider.
        val instance = SSLContext.getInstance(protocol)
        instance.init(keyManagers, trustManagers, SECURE_RANDOM)
        return instance
    }
}
