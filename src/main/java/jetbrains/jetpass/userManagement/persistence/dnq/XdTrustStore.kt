/*
 * Builds the array of TLS trust managers for the application, inside a legacyTransactional block,
 * from the JVM's default trust material plus the enabled certificates stored under the singleton
 * trust store entity. The enabled certificates are copied into an empty in-memory JKS KeyStore,
 * and the same TrustManagerFactory is re-initialized with it. When the default and stored sets
 * together yield exactly two X509 managers, they are merged into one CompositeTrustManager.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import java.security.KeyStore
import java.security.KeyStoreException
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.ssl.CompositeTrustManager

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdChildren0_N
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

class XdTrustStore(entity: Entity) : XdEntity(entity) {

    companion object : XdNaturalEntityType<XdTrustStore>("TrustStore", containerName = SpringStoreContainer) {
        val JKS_STORE_TYPE = "JKS"
        val instance by xdSingleton()

        fun loadTrustManagers(): Array<TrustManager> = legacyTransactional {

            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            try {
                // A null KeyStore makes the factory load the platform's default trust material; on
                // KeyStoreException a warning is logged and loading goes on.
                tmf.init(null as KeyStore?)
            } catch (ex: KeyStoreException) { // is thrown if jdk is run instead of jre
                logger.warn("Cannot load default TrustStore (jre/lib/security/cacerts). " +
                        "Please ensure that you use JRE rather than JDK to start application", ex)
            }
            // Captured before the factory is initialized again further down.
            val defaultManagers: Array<TrustManager> = tmf.trustManagers

            // Certificates flagged as disabled are left out of the store.
            val trustStoreEntries = instance.entries.query(
                    XdCertificate::disabled ne true
            ).toList()
            if (trustStoreEntries.isEmpty()) {
                logger.debug("TrustStore is empty -> return default TrustStore")
                // With no enabled certificates, only the platform defaults are returned and no
                // KeyStore is built.
                return@legacyTransactional defaultManagers
            }

            val trustStore = createStore().apply {
                trustStoreEntries.forEach { trustStoreEntry ->
                    try {
                        val certificate = trustStoreEntry.javaCertificate
                        setCertificateEntry(trustStoreEntry.uuid, certificate)
                    } catch (e: Exception) {
                        logger.warn(e) { "Cannot parse data of certificate ${trustStoreEntry.name} while loading trust managers. The certificate will be skipped" }
                    }
                }
            }

            tmf.init(trustStore)
            val hubManagers: Array<TrustManager> = tmf.trustManagers

            // Default managers come first, so the composite below takes the default X509 manager
            // as its first argument and the stored one as its second.
            val allManagers = (defaultManagers.asSequence() + hubManagers.asSequence())

            val x509Managers = allManagers
                .filterIsInstance<X509TrustManager>()

            val unitedManagers: Sequence<TrustManager> =
                if (x509Managers.count() == 2) {
                    sequenceOf(CompositeTrustManager(x509Managers.first(), x509Managers.last())) + (allManagers - x509Managers)
                }
                else {
                    allManagers
                }

            unitedManagers
                .toList().toTypedArray()
        }

        private fun createStore(): KeyStore {
            // load(null, null) creates an empty store, which must be done before entries can be
            // added.
            return KeyStore.getInstance(JKS_STORE_TYPE).apply {
                load(null, null)
            }
        }
    }

    /**
     * Certificates attach to this store through XdCertificate::store.
     */
    val entries by xdChildren0_N(XdCertificate::store)
}
