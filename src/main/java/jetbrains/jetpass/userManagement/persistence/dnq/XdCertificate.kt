/*
 * Persists trust-store entries, each holding a unique trimmed name, a disabled flag and the
 * certificate's decoded bytes as a blob, attached to the trust store instance. Certificate text in
 * PEM or bare base64 form is reduced to base64, decoded and parsed once before the bytes are
 * stored. javaCertificate reparses the stored blob on every read. Parse failures become constraint
 * validation errors.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import java.io.InputStream
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import javax.xml.bind.DatatypeConverter

import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredBlobProp
import kotlinx.dnq.xdRequiredStringProp

class XdCertificate(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdCertificate>("TrustStoreEntry") {
        /**
         * The lazy group spans newlines, so only the first BEGIN/END block in a bundle is taken.
         */
        val BOUNDARIES_REGEX = """^-+BEGIN CERTIFICATE-+\n(.+?)-+END CERTIFICATE-+$""".toRegex(setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.MULTILINE))
        private val X509_CERT_TYPE = "X.509"

        fun new(): XdCertificate = new {
            initUUID()
            store = XdTrustStore.instance
        }
    }

    var disabled by xdBooleanProp()
    var name by xdRequiredStringProp(unique = true, trimmed = true)
    var certificate by xdRequiredBlobProp()

    fun setCertificateData(certificateData: String) {
        val matches = BOUNDARIES_REGEX.find(certificateData)
        // Without PEM markers the whole input is treated as base64.
        val base64 = if (matches != null) matches.groupValues[1] else certificateData
        val decodedBytes = DatatypeConverter.parseBase64Binary(base64)
        // check certificate integrity
        decodedBytes.inputStream().parseCertificate()
        certificate = decodedBytes.inputStream()
    }

    var store: XdTrustStore by xdParent(XdTrustStore::entries)

    val javaCertificate: X509Certificate
        get() = certificate.parseCertificate()

    override val presentation: String get() {
        return name
    }

    /**
     * Wraps CertificateException in a validation error, keeping the original cause.
     */
    private fun InputStream.parseCertificate(): X509Certificate {
        val certificateFactory = CertificateFactory.getInstance(X509_CERT_TYPE)
        try {
            return certificateFactory.generateCertificate(this) as X509Certificate
        } catch (cause: CertificateException) {
            val e = UserConstraintValidationException("Cannot parse provided certificate. Its format is not supported")
            e.initCause(cause)
            throw e
        }
    }
}
