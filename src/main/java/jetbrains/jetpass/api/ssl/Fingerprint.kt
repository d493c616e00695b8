package jetbrains.jetpass.api.ssl

/**
 * Digests of an encoded certificate, as lowercase hex.
 */
interface Fingerprint {
    /**
     * Never null; an MD5 digest in hex has 32 characters.
     */
    val md5: String
    val sha1: String
    val sha256: String
    val sha384: String
    val sha512: String
}
