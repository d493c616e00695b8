// Stand-in for the jetbrains.exodus entity store (in memory): only the members this project calls.
package jetbrains.exodus.core.crypto

import java.security.MessageDigest

/**
 * Digests of the UTF-8 bytes of a string, as lower-case hex.
 */
object MessageDigestUtil {
    @JvmStatic
    fun sha1(value: String): String = hex("SHA-1", value)

    @JvmStatic
    fun sha256(value: String): String = hex("SHA-256", value)

    @JvmStatic
    fun MD5(value: String): String = hex("MD5", value)

    private fun hex(algorithm: String, value: String): String =
        MessageDigest.getInstance(algorithm).digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { String.format("%02x", it.toInt() and 0xff) }
}
