package jetbrains.jetpass.ssh

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.IOException
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.spec.DSAPublicKeySpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.RSAPublicKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * An SSH public key in the OpenSSH wire format: [base64] is the key blob, whose first field names
 * the key type. Decoding the key itself ([publicKey]) is deferred until it is read.
 */
class PublicKeyData(base64: String, val comment: String?) {
    /**
     * Trimmed because the basic decoder rejects whitespace; openSSH writes this trimmed text.
     */
    val base64: String = base64.trim()

    /**
     * Decoded eagerly, so bad base64 fails in the constructor, while a bad key body fails only
     * when publicKey is read.
     */
    private val blob: ByteArray = try {
        Base64.getDecoder().decode(this.base64)
    } catch (e: IllegalArgumentException) {
        throw PublicKeyParseException("Public key is not valid base64", e)
    }

    /**
     * The key type written in the blob, e.g. "ssh-rsa" or "ssh-ed25519".
     */
    internal val type: String by lazy { String(BlobReader(blob).readString(), Charsets.US_ASCII) }

    val publicKey: PublicKey by lazy { decode() }

    /**
     * As "ssh-keygen -l" shows it: "SHA256:" and the unpadded base64 of the blob's SHA-256.
     */
    val fingerPrint: String
        get() = "SHA256:" + Base64.getEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(blob))

    /**
     * The authorized_keys line: "<type> <base64> <comment>", without the comment when there is none.
     */
    val openSSH: String
        get() = listOfNotNull(type, base64, comment?.takeIf { it.isNotBlank() }).joinToString(" ")

    private fun decode(): PublicKey {
        val reader = BlobReader(blob)
        // Skipped so that the reader stands at the first key field.
        reader.readString() // the key type, already read as [type]
        try {
            val key = when (type) {
                "ssh-rsa" -> {
                    // The wire order is e, then n, the reverse of RSAPublicKeySpec's arguments.
                    val e = reader.readBigInteger()
                    val n = reader.readBigInteger()
                    KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(n, e))
                }
                "ssh-dss" -> {
                    val p = reader.readBigInteger()
                    val q = reader.readBigInteger()
                    val g = reader.readBigInteger()
                    val y = reader.readBigInteger()
                    // Read as p, q, g, y; the spec takes y first.
                    KeyFactory.getInstance("DSA").generatePublic(DSAPublicKeySpec(y, p, q, g))
                }
                "ssh-ed25519" -> {
                    val point = reader.readString()
                    // The raw point is wrapped in a SubjectPublicKeyInfo, since the key factory
                    // takes X.509 encoding.
                    if (point.size != 32) throw PublicKeyParseException("Ed25519 key must be 32 bytes, got ${point.size}")
                    KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(ED25519_X509_PREFIX + point))
                }
                in EC_CURVES -> {
                    val curve = String(reader.readString(), Charsets.US_ASCII)
                    // The curve name in the blob must agree with the type: "nistp256" for
                    // "ecdsa-sha2-nistp256".
                    if (type != "ecdsa-sha2-$curve") throw PublicKeyParseException("Curve $curve does not match key type $type")
                    val params = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec(EC_CURVES[type])) }
                            .getParameterSpec(ECParameterSpec::class.java)
                    KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(readEcPoint(reader.readString(), params), params))
                }
                else -> throw PublicKeyParseException("Unsupported public key type $type")
            }
            // Trailing bytes make the whole key invalid rather than being ignored.
            if (reader.hasMore()) throw PublicKeyParseException("Unexpected data after $type public key")
            return key
        } catch (e: PublicKeyParseException) {
            // Rethrown as is, so its message is not wrapped a second time.
            throw e
        } catch (e: Exception) {
            // Any other failure, such as a rejected key spec or an unavailable algorithm, becomes
            // a parse error naming the type.
            throw PublicKeyParseException("Invalid $type public key: ${e.message}", e)
        }
    }

    /**
     * An uncompressed point: 0x04, then x and y of the curve's field size each.
     */
    private fun readEcPoint(encoded: ByteArray, params: ECParameterSpec): ECPoint {
        // Bytes per coordinate, rounded up. 256 bits gives 32, so a P-256 point is 65 bytes. 521
        // bits gives 66.
        val size = (params.curve.field.fieldSize + 7) / 8
        if (encoded.size != 1 + 2 * size || encoded[0] != 4.toByte()) throw PublicKeyParseException("Invalid EC point")
        // Coordinates are unsigned big-endian, hence signum 1.
        return ECPoint(BigInteger(1, encoded.copyOfRange(1, 1 + size)), BigInteger(1, encoded.copyOfRange(1 + size, encoded.size)))
    }

    /**
     * Reads the length-prefixed fields of the SSH wire format (RFC 4251).
     */
    private class BlobReader(private val blob: ByteArray) {
        private val input = DataInputStream(ByteArrayInputStream(blob))

        /**
         * For a byte array stream, available() is exactly the bytes left.
         */
        fun hasMore() = input.available() > 0

        fun readString(): ByteArray {
            try {
                val length = input.readInt()
                // Checked against the remaining bytes before allocating, so a huge declared length
                // never allocates a large array.
                if (length < 0 || length > input.available()) throw PublicKeyParseException("Truncated public key data")
                return ByteArray(length).also { input.readFully(it) }
            } catch (e: IOException) {
                throw PublicKeyParseException("Truncated public key data", e)
            }
        }

        /**
         * Fields are two's complement, so a leading zero byte keeps a large positive value
         * positive.
         */
        fun readBigInteger() = BigInteger(readString())
    }

    private companion object {
        val EC_CURVES = mapOf(
                "ecdsa-sha2-nistp256" to "secp256r1",
                "ecdsa-sha2-nistp384" to "secp384r1",
                "ecdsa-sha2-nistp521" to "secp521r1"
        )

        // SubjectPublicKeyInfo header of an Ed25519 key (RFC 8410), followed by the 32 key bytes
        val ED25519_X509_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)
    }
}
