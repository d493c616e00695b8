/*
 * Exposes hex digests of the bytes passed in, computed with commons-codec DigestUtils each time a
 * property is read. The output is lowercase hex, for example 32 characters for MD5 and 64 for
 * SHA-256.
 */
package jetbrains.jetpass.userManagement.persistence.ssl

import jetbrains.jetpass.api.ssl.Fingerprint
import org.apache.commons.codec.digest.DigestUtils

/**
 * Fingerprints a certificate using different algorithms
 */
class FingerprintImpl(private val certificateData: ByteArray) : Fingerprint {
    override val md5: String
        get() = DigestUtils.md5Hex(certificateData)

    override val sha1: String
        get() = DigestUtils.sha1Hex(certificateData)

    override val sha256: String
        get() = DigestUtils.sha256Hex(certificateData)

    override val sha384: String
        get() = DigestUtils.sha384Hex(certificateData)

    override val sha512: String
        get() = DigestUtils.sha512Hex(certificateData)
}
