/*
 * Adapts a java.security Certificate to CertificateInfo, fixing every value at construction except
 * the fingerprint. The type and key-algorithm label come from any certificate. Version, hex
 * serial, issuer and subject names and validity dates are filled in only for X.509. Other types
 * keep -1, "Unknown" and calendars at epoch millisecond 0. The fingerprint and the Base64 form are
 * built from the encoded bytes on each call. Both log the error and return null when encoding
 * fails.
 */
package jetbrains.jetpass.userManagement.persistence.ssl

import java.security.cert.Certificate
import java.security.cert.CertificateEncodingException
import java.security.cert.X509Certificate
import java.security.interfaces.DSAPublicKey
import java.security.interfaces.RSAPublicKey
import java.util.Calendar
import java.util.Date
import javax.xml.bind.DatatypeConverter
import jetbrains.jetpass.api.ssl.CertificateInfo
import jetbrains.jetpass.api.ssl.Fingerprint
import mu.KLogging

class CertificateData(private val certificate: Certificate) : CertificateInfo {

    override val certificateType: String = certificate.type
    /**
     * The label is the key algorithm name in upper case plus its bit size, for example an RSA key
     * with a 2048-bit modulus gives "RSA(2048)".
     */
    override val algorithm: String = certificate.encodingAlg()
    override var version = -1
        private set

    override var serialNumber = UNKNOWN
        private set
    override var issuedBy = UNKNOWN
        private set
    override var issuedTo = UNKNOWN
        private set
    override var validFrom = cal(0)
        private set

    override var validTo = cal(0)
        private set

    init {
        // Only X.509 certificates carry these details; other types keep the defaults
        if (certificate is X509Certificate) {
            version = certificate.version
            // BigInteger.toString(16) gives lowercase hex without leading zeros, so serial 255
            // becomes "ff".
            serialNumber = certificate.serialNumber.toString(16)
            issuedBy = certificate.issuerDN.name
            issuedTo = certificate.subjectDN.name
            validFrom = cal(certificate.notBefore)
            validTo = cal(certificate.notAfter)
        }
    }

    /**
     * A new FingerprintImpl is built on every read, so the digests are never cached here.
     */
    override val fingerprint: Fingerprint?
        get() = try {
            FingerprintImpl(certificate.encoded)
        } catch (e: CertificateEncodingException) {
            logger.error(e) { "Failed to generate fingerprint" }
            null
        }

    fun printBase64(): String? {
        return try {
            DatatypeConverter.printBase64Binary(certificate.encoded)
        } catch (ex: CertificateEncodingException) {
            logger.error(ex) { "Failed encode certificate" }
            null
        }
    }

    private fun Certificate.encodingAlg() = publicKey.run {
        val name = algorithm.toUpperCase()
        // DSA is sized by its public value y and RSA by its modulus. Any other algorithm gets size
        // 0, which means no suffix.
        val size = when (name) {
            "DSA" -> (this as DSAPublicKey).y.bitLength()
            "RSA" -> (this as RSAPublicKey).modulus.bitLength()
            else -> 0
        }
        "$name${size.asLengthSuffix()}"
    }

    private fun cal(millis: Long): Calendar = Calendar.getInstance().apply { timeInMillis = millis }
    private fun cal(date: Date): Calendar = Calendar.getInstance().apply { time = date }
    private fun Int.asLengthSuffix() = if (this == 0) "" else "($this)"

    companion object : KLogging() {
        private const val UNKNOWN = "Unknown"
    }

}
