/*
 * Loads the trust store's keystore from its stored blob and password, then gives each trust store
 * entry the encoded bytes of the certificate stored under the entry's uuid alias. If the keystore
 * cannot be loaded, every entry is removed. An entry whose lookup or encoding fails is deleted on
 * its own. deserializeKeyStore turns load failures into a UserConstraintValidationException and
 * closes the input stream either way.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.KeyStoreException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.jetpass.userManagement.persistence.dnq.XdTrustStore
import kotlinx.dnq.query.toList
import mu.KLogging

class MoveTrustStoreCertificateDataToTrustStoreEntry : MigrationImpl() {

    companion object : KLogging()

    override fun apply() {
        val trustStore = XdTrustStore.instance
        /**
         * Any exception here, including the wrapped load failure, clears all entries and ends the
         * migration.
         */
        val store = try {
            deserializeKeyStore(
                    PrimitiveAssociationSemantics.getBlob(trustStore.entity, "store"),
                    PrimitiveAssociationSemantics.get(trustStore.entity, "password", String::class.java, null))
        } catch (e: Exception) {
            logger.warn(e) { "Storage of trusted certificates is corrupted and will be wiped" }
            trustStore.entries.clear()
            return
        }
        /**
         * The loop walks a list copy of the entries, so deleting one inside it does not alter what
         * is being iterated.
         */
        trustStore.entries.toList().forEach { trustStoreEntry ->
            try {
                // An entry's uuid is the alias of its certificate in the keystore; an entry
                // without one is removed like a corrupted one.
                val certificate = store.getCertificate(trustStoreEntry.uuid)
                        ?: throw KeyStoreException("No certificate under alias ${trustStoreEntry.uuid}")
                // getEncoded may throw CertificateEncodingException, which the
                // GeneralSecurityException handler below also catches.
                val certificateBytes = certificate.encoded

                // set certificate to trustStoreEntry
                trustStoreEntry.certificate = ByteArrayInputStream(certificateBytes)
            } catch (e: GeneralSecurityException) {
                // The KeyStoreException thrown for a missing alias is a GeneralSecurityException
                // too, so it also lands here.
                logger.warn(e) { "Trusted certificate ${trustStoreEntry.name} is corrupted and will removed" }
                trustStoreEntry.delete()
            }
        }
    }

    /**
     * A null password reaches load as a null char array, and a null input makes KeyStore.load set
     * up an empty keystore.
     */
    private fun deserializeKeyStore(input: InputStream?, password: String?): KeyStore {
        return try {
            KeyStore.getInstance(XdTrustStore.JKS_STORE_TYPE).apply {
                try {
                    load(input, password?.toCharArray())
                } catch (cause: Exception) {
                    // The original exception is kept as the cause.
                    throw UserConstraintValidationException("Cannot load KeyStore: " + cause.message).also { it.initCause(cause) }
                }
            }
        } finally {
            // This runs whether load succeeded or failed; a close failure is only logged, so it
            // does not replace the result or the load error.
            try {
                input?.close()
            } catch (e: IOException) {
                logger.warn("Cannot close stream", e)
            }
        }
    }
}
