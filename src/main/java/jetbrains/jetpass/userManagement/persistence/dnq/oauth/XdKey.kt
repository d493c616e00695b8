/*
 * Stores one signing key pair per enum value as Base64 text with its key and signature algorithm
 * names, and uses it to sign and verify data. When each enum entry is set up, its block runs
 * updateConstructor, which records the algorithms and calls updateKeys to generate a pair only if
 * none is stored yet. The publicKey and privateKey getters decode those strings again on every
 * read, and sign and verify build on them. The RANDOM source is shared by key generation and
 * signing.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.oauth

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.core.security.SecureRandomSingleton
import jetbrains.jetpass.dnq.SpringStoreContainer

import kotlinx.dnq.enum_.XdEnumEntityType
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.util.isDefined
import kotlinx.dnq.xdRequiredIntProp
import kotlinx.dnq.xdRequiredStringProp

import org.apache.commons.codec.binary.Base64
import org.apache.commons.codec.binary.StringUtils
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

/**
 * Entity to store RSA and DSA secrets keys. Stored as base 64 strings.
 */
class XdKey(entity: Entity) : XdEnumEntity(entity) {
    var publicKeyB64String by xdRequiredStringProp()
        private set
    var privateKeyB64String by xdRequiredStringProp()
        private set
    var version by xdRequiredIntProp()
        private set
    var keyAlgorithm by xdRequiredStringProp()
        private set
    var signatureAlgorithm by xdRequiredStringProp()
        private set

    /**
     * Decoded from the stored X.509 bytes with keyAlgorithm on every access, so the algorithm name
     * and the stored bytes must match.
     */
    val publicKey: PublicKey
        get() {
            val kf = KeyFactory.getInstance(keyAlgorithm)
            val keySpec = X509EncodedKeySpec(Base64.decodeBase64(publicKeyB64String))
            return kf.generatePublic(keySpec)
        }

    /**
     * Same as publicKey, but the stored bytes are read as PKCS#8.
     */
    val privateKey: PrivateKey
        get() {
            val kf = KeyFactory.getInstance(keyAlgorithm)
            val keySpec = PKCS8EncodedKeySpec(Base64.decodeBase64(privateKeyB64String))
            return kf.generatePrivate(keySpec)
        }

    /**
     * Returns the raw signature bytes with no Base64 step, unlike the String overload.
     */
    fun sign(data: ByteArray): ByteArray {
        val start = System.nanoTime()
        try {
            val instance = Signature.getInstance(signatureAlgorithm)
            instance.initSign(privateKey, RANDOM)
            instance.update(data)
            return instance.sign()
        } finally {
            // Integer division yields whole seconds, so 1_500_000_000 ns logs as 1s.
            logger.trace { "Token sign took: ${(System.nanoTime() - start) / 1_000_000_000}s" }
        }
    }

    /**
     * Signs the UTF-8 bytes of the message and returns Base64 text, the form that verify expects.
     */
    fun sign(message: String): String {
        val instance = Signature.getInstance(signatureAlgorithm)
        instance.initSign(privateKey, RANDOM)
        instance.update(message.toByteArray())
        return Base64.encodeBase64String(instance.sign())
    }

    /**
     * Encodes the message as UTF-8, as sign(String) does, and decodes the Base64 signature before
     * checking it against the public key.
     */
    fun verify(message: String, sign: String): Boolean {
        val instance = Signature.getInstance(signatureAlgorithm)
        instance.initVerify(publicKey)
        instance.update(message.toByteArray())
        return instance.verify(Base64.decodeBase64(sign))
    }

    private fun generateKeyPair(keyAlgorithm: String): KeyPair {
        val gen = KeyPairGenerator.getInstance(keyAlgorithm)
        // An "RSA" pair gets 2048 bits; any other name, here DSA, gets DEFAULT_KEY_SIZE of 1024.
        val keySize = if (keyAlgorithm == "RSA") RSA_KEY_SIZE else DEFAULT_KEY_SIZE
        gen.initialize(keySize, RANDOM)
        return gen.genKeyPair()
    }

    companion object : XdEnumEntityType<XdKey>("Key", SpringStoreContainer) {
        private val RANDOM: SecureRandom = SecureRandomSingleton.get()
        val DEFAULT_KEY_SIZE = 1024
        private const val RSA_KEY_SIZE = 2048

        /**
         * Entry "PAIR" is DSA with SHA1withDSA, and "PAIR_RSA" below is RSA with SHA256withRSA.
         */
        val dsaKey by enumField("PAIR") {
            updateConstructor("DSA", "SHA1withDSA")
        }

        val rsaKey by enumField("PAIR_RSA") {
            updateConstructor("RSA", "SHA256withRSA")
        }
    }

    internal fun updateConstructor(keyAlgorithm: String, signatureAlgorithm: String) {
        this.keyAlgorithm = keyAlgorithm
        this.signatureAlgorithm = signatureAlgorithm

        // Generate a key pair only if none has been stored yet
        if (!isDefined(XdKey::privateKeyB64String) && !isDefined(XdKey::publicKeyB64String)) {
            updateKeys()
        }
    }

    /**
     * Replaces both keys with a fresh pair and raises version by one, so signatures made with the
     * old private key stop verifying.
     */
    fun updateKeys() {
        val pair = generateKeyPair(keyAlgorithm)
        privateKeyB64String = StringUtils.newStringUtf8(Base64.encodeBase64(pair.private.encoded))
        publicKeyB64String = StringUtils.newStringUtf8(Base64.encodeBase64(pair.public.encoded))
        version++
    }
}
