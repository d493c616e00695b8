/*
 * Stores one private key entry as a Base64 keystore blob with its password, and converts any input
 * into a fresh PKCS12 store before saving it. Incoming data is parsed as PKCS12 or, failing that,
 * JKS. Its single key entry is copied into a new PKCS12 store locked by a random UUID password,
 * and that re-encoded blob and password are saved. get() parses the saved blob as PKCS12 for
 * loadKeyManagers and getCertificates, which relies on write having run first.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory
import javax.xml.bind.DatatypeConverter
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.ssl.CertificateInfo
import jetbrains.jetpass.api.ssl.KeyStoreData
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.pojo.api.ssl.KeyStoreDataImpl
import jetbrains.jetpass.userManagement.persistence.ssl.CantRemoveKeyStoreException
import jetbrains.jetpass.userManagement.persistence.ssl.CertificateData
import jetbrains.jetpass.userManagement.persistence.ssl.KeyStoreEntry
import kotlinx.dnq.xdRequiredBlobStringProp
import kotlinx.dnq.xdRequiredStringProp
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

class XdKeyStore(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdKeyStore>("KeyStore") {
        private const val PKCS12_STORE_TYPE = "PKCS12"
        /**
         * The order matters: guessTypeAndLoad tries PKCS12 first and falls back to JKS only if
         * PKCS12 fails.
         */
        private val STORE_TYPES = arrayOf(PKCS12_STORE_TYPE, "JKS")

        fun new(name: String?, data: KeyStoreData): XdKeyStore {
            return new {
                initUUID()
                if (name != null) {
                    this.name = name
                }
                // Saves the converted copy, so the stored password is a generated one, not the
                // caller's.
                write(data)
            }
        }
    }

    var name by xdRequiredStringProp(true, trimmed = true)
    var data by xdRequiredBlobStringProp()
    var password by xdRequiredStringProp()

    override val presentation: String get() = name

    /**
     * This converts again, so each call returns newly encoded bytes and a new random password
     * rather than the stored pair.
     */
    fun read(): KeyStoreData {
        return copy(KeyStoreDataImpl(data, password))
    }

    fun write(data: KeyStoreData) {
        val copy = copy(data)
        this.data = copy.bytes
        this.password = copy.password
    }

    /**
     * The stored password works here because copy uses it as both the store password and the key
     * entry password.
     */
    fun loadKeyManagers(): Array<KeyManager> = legacyTransactional {
        val keyStore = get()
        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).let {
            it.init(keyStore, password.toCharArray())
            it.keyManagers
        }
    }

    /**
     * Each alias parses the blob again through get(). Certificates that cannot be read are logged
     * and dropped rather than failing the whole list.
     */
    fun getCertificates(): Iterable<CertificateInfo> = get().aliases().asSequence().mapNotNull { alias ->
        try {
            CertificateData(get().getCertificate(alias))
        } catch (ex: Exception) {
            logger.warn(ex) { "Failed to read certificate: $alias - skipped" }
            null
        }
    }.toList()

    fun createIncomingLinksException(linkViolations: List<IncomingLinkViolation>): DataIntegrityViolationException {
        return legacyTransactional { CantRemoveKeyStoreException(this, linkViolations) }
    }

    private fun copy(data: KeyStoreData): KeyStoreData {
        val loaded = guessTypeAndLoad(data)
            ?: throw RuntimeException("Failed to load store data")
        // The source password also unlocks the key entry, so a key protected by a different
        // password makes getEntry throw.
        val givenPassword = KeyStore.PasswordProtection(data.password.toCharArray())
        val entryList = loaded.aliases().asSequence().filter(loaded::isKeyEntry).map { alias ->
            KeyStoreEntry(alias, loaded.getEntry(alias, givenPassword))
        }.toList()
        if (entryList.isEmpty()) {
            throw RuntimeException("Keys are not found")
        }
        // Only key entries are counted, so a store with one key plus trusted certificates is still
        // accepted.
        if (entryList.size > 1) {
            throw RuntimeException("KeyStores with multiple entries are not supported")
        }
        val newPassword = UUID.randomUUID().toString()
        val password = KeyStore.PasswordProtection(newPassword.toCharArray())
        val store = KeyStore.getInstance(PKCS12_STORE_TYPE)
        // Loading with null creates an empty store, which setEntry requires.
        store.load(null, null)
        entryList.forEach { entry ->
            store.setEntry(entry.getAlias(), entry.entry, password)
        }
        val bytes = ByteArrayOutputStream().use {
            store.store(it, newPassword.toCharArray())
            it.toByteArray()
        }
        return KeyStoreDataImpl(
            DatatypeConverter.printBase64Binary(bytes),
            newPassword
        )
    }

    private fun guessTypeAndLoad(data: KeyStoreData): KeyStore? {
        if (data.bytes.isNullOrEmpty()) {
            return null
        }
        val storeBytes = DatatypeConverter.parseBase64Binary(data.bytes)
        STORE_TYPES.forEach { storeType ->
            try {
                // This return leaves guessTypeAndLoad with the first store type that loads. A
                // failure, such as a wrong format, falls through to the next type.
                return KeyStore.getInstance(storeType).also { store ->
                    ByteArrayInputStream(storeBytes).use {
                        store.load(it, data.password.toCharArray())
                    }
                }
            } catch (ex: Exception) {
                logger.warn(ex) { "Failed to load as store: $storeType" }
                // continue
            }
        }
        // This is reached when every type fails, and copy turns it into a RuntimeException.
        return null
    }

    internal fun get(): KeyStore {
        try {
            return KeyStore.getInstance(PKCS12_STORE_TYPE).also { store ->
                ByteArrayInputStream(DatatypeConverter.parseBase64Binary(data)).use {
                    store.load(it, password.toCharArray())
                }
            }
        } catch (ex: Exception) {
            logger.error(ex) { "Failed to load KeyStore: ${ex.message}" }
            // The exception is logged and rethrown, so callers still see the original failure.
            throw ex
        }
    }
}
