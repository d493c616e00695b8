/*
 * Checks the server's DSA and RSA key pairs: their sizes, a sign-and-verify round trip, and key
 * rotation. The same steps run for each key, covering string and byte-array signing and
 * verification through the standard JCA Signature API. Each key is then rotated, and an old
 * signature must stop verifying.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.oauth

import java.security.Signature
import java.security.interfaces.DSAPublicKey
import java.security.interfaces.RSAPublicKey

import jetbrains.jetpass.ModuleTest

import org.junit.jupiter.api.Test

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class XdKeyTest : ModuleTest() {

    @Test
    fun `the server key pairs sign and verify, and a rotation makes a new pair with the next version`() {
        transaction {
            val dsa = XdKey.dsaKey
            val rsa = XdKey.rsaKey
            // Key size is read from the DSA prime p and the RSA modulus: 1024 and 2048 bits.
            assertEquals(1024, (dsa.publicKey as DSAPublicKey).params.p.bitLength())
            assertEquals(2048, (rsa.publicKey as RSAPublicKey).modulus.bitLength())

            for (key in listOf(dsa, rsa)) {
                val signed = key.sign("message")
                assertTrue(key.verify("message", signed))
                // A one-letter change in the message must make verification fail.
                assertFalse(key.verify("massage", signed))
                val bytes = key.sign("data".toByteArray())
                // Verifying the signature of a byte array with a plain Signature, set up with the
                // key's signatureAlgorithm and public key, shows the output is a standard
                // signature that any JCA verifier can check.
                assertTrue(Signature.getInstance(key.signatureAlgorithm).run {
                    initVerify(key.publicKey)
                    update("data".toByteArray())
                    verify(bytes)
                })

                val version = key.version
                // Rotation raises the version by exactly one and replaces the pair, so the
                // signature made before it no longer verifies.
                key.updateKeys()
                assertEquals(version + 1, key.version)
                assertFalse(key.verify("message", signed))
            }
        }
    }
}
