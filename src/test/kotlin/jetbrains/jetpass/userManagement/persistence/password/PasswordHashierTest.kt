/*
 * Tests PasswordHashier's strength check and its hash and salt helpers. The check follows the
 * passwordStrengthPolicy of the CoreAuthModuleHolder bean and can take a user whose names count
 * against the password. The policy is raised to 3 inside try and set back to 0 in finally, so
 * other tests keep the lenient setting.
 */
package jetbrains.jetpass.userManagement.persistence.password

import java.security.MessageDigest

import jetbrains.jetpass.ModuleTest
import jetbrains.jetpass.spring.resolveBean
import jetbrains.jetpass.userManagement.persistence.authmodule.CoreAuthModuleHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class PasswordHashierTest : ModuleTest() {

    /**
     * Lowercase hex of the digest, two digits per byte (byte 0x0a gives "0a"), to compare with
     * hash output.
     */
    private fun hex(algorithm: String, text: String) =
            MessageDigest.getInstance(algorithm).digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun `the strength policy gates passwords, with the user's names in the dictionary`() {
        val holder = resolveBean(CoreAuthModuleHolder::class.java)
        // At the lenient policy even a one-letter password passes.
        PasswordHashier.checkPasswordStrength("a", null)
        holder.passwordStrengthPolicy = 3
        try {
            // Under policy 3 a run of consecutive letters fails; the exception carries the
            // required score and a strength whose message points to the abc/654 pattern.
            val e = assertFailsWith<WeakPasswordException> { PasswordHashier.checkPasswordStrength("abcdefgh", null) }
            assertEquals(3, e.referenceScore)
            assertEquals(PasswordStrengthSuggester.LIKE_ABC_OR_654, PasswordStrengthSuggester.getMessageId(e.strength))
            PasswordHashier.checkPasswordStrength("Tq8#rLw2-zX", null)
            transaction {
                val user = XdUser.new("vortigernzq", "Vortigern Zq")
                // The same text scores lower when the user's own login and name are given, and
                // then fails the check.
                assertTrue(PasswordHashier.measure("vortigernzq", user).score < PasswordHashier.measure("vortigernzq", null).score)
                assertFailsWith<WeakPasswordException> { PasswordHashier.checkPasswordStrength("vortigernzq", user) }
            }
        } finally {
            holder.passwordStrengthPolicy = 0
        }
    }

    @Test
    fun `hashes are SHA-256 of password and salt or MD5 of salt and password`() {
        // The flag picks the scheme: false gives SHA-256 of password then salt, true gives MD5 of
        // salt then password; lowercase() lets either hex case pass.
        assertEquals(hex("SHA-256", "secretsalt"), PasswordHashier.hash("secret", "salt", false).lowercase())
        assertEquals(hex("MD5", "saltsecret"), PasswordHashier.hash("secret", "salt", true).lowercase())
        // An empty password is refused.
        assertFailsWith<IllegalArgumentException> { PasswordHashier.hash("", "salt", false) }
        // A default salt is 42 ASCII letters or digits.
        assertTrue(PasswordHashier.generateSaltDefault().matches(Regex("[A-Za-z0-9]{42}")))
    }
}
