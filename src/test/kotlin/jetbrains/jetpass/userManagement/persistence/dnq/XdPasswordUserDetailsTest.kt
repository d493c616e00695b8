/*
 * Checks that login finds password details by email, login name, user login, profile email or user
 * uuid. It shows that a wrong password gives null, an empty one is refused, and details from a
 * given origin service win when logins collide. The second test checks that plain passwords get a
 * fresh 42-character salt, that setting an MD5 or SHA hash clears the change flag, and that the
 * generated secret follows the password hash. It also raises the shared strength policy to refuse
 * a weak password and sets it back to 0 in finally.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.core.crypto.MessageDigestUtil
import jetbrains.jetpass.ModuleTest
import jetbrains.jetpass.pojo.api.authority.profile.EmailContactImpl
import jetbrains.jetpass.spring.resolveBean
import jetbrains.jetpass.userManagement.persistence.authmodule.CoreAuthModuleHolder
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdCoreAuthModule
import jetbrains.jetpass.userManagement.persistence.password.WeakPasswordValidationException
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull

import kotlin.test.assertTrue

class XdPasswordUserDetailsTest : ModuleTest() {
    private val pw = "Tq8#rLw2-zX"

    /**
     * Makes login details in the core auth module, attached to the user, with pw unless another
     * password is given.
     */
    private fun loginDetails(user: XdUser, login: String, password: String = pw) =
            XdLoginUserDetails.new(login, password, XdCoreAuthModule.instance).also { user.details.add(it) }

    @Test
    fun `login finds password details by email, login, user login, profile email or user id`() {
        transaction {
            val gil = XdUser.new("gil")
            val byLogin = loginDetails(gil, "gil-login")
            byLogin.createOrUpdateEmailContact("gil@example.com", false)
            val ivy = XdUser.new("ivy")
            val byEmail = XdEmailUserDetails.new(EmailContactImpl("ivy@example.com"), XdCoreAuthModule.instance, pw)
            ivy.details.add(byEmail)
            val hal = XdUser.new("hal")
            val noEmail = loginDetails(hal, "hal-login")
            // This email sits only on the profile, not on the details.
            hal.profile.setEmail("hal@example.com")
            flush()

            assertEquals(byEmail, XdPasswordUserDetails.login("ivy@example.com", pw))
            assertEquals(byLogin, XdPasswordUserDetails.login("gil-login", pw))
            assertEquals(byLogin, XdPasswordUserDetails.login("gil@example.com", pw))
            // The user's own login finds that user's login details too.
            assertEquals(byLogin, XdPasswordUserDetails.login("gil", pw))
            assertEquals(noEmail, XdPasswordUserDetails.login("hal@example.com", pw))
            // The user uuid works as a login name as well.
            assertEquals(noEmail, XdPasswordUserDetails.login(hal.uuid, pw))
            // A wrong password yields null, but an empty one throws before any lookup result.
            assertNull(XdPasswordUserDetails.login("gil", "wrong-$pw"))
            assertFailsWith<IllegalArgumentException> { XdPasswordUserDetails.login("gil", "") }

            // details from the resolved service come first
            loginDetails(XdUser.new("kim"), "shared")
            val fromService = loginDetails(XdUser.new("lou"), "shared").apply { originService = XdRoots.rootService }
            flush()
            assertEquals(fromService, XdPasswordUserDetails.login("shared", pw, XdRoots.rootService.uuid))
        }
    }

    @Test
    fun `passwords get a fresh salt, set hashes clear the change flag, the secret follows the password`() {
        transaction {
            val details = loginDetails(XdUser.new("mia"), "mia")
            val first = details.salt to details.password
            details.setPlainPassword(pw)
            // Each setPlainPassword draws a new 42-character salt, so the salt and hash pair
            // differs from the one made at creation.
            assertEquals(42, details.salt!!.length)
            assertNotEquals(first, details.salt to details.password)
            assertTrue(details.matches(pw))
            assertFalse(details.matches("$pw!"))

            details.passwordChangeRequired = true
            // The MD5 is taken over salt then password, with the salt given separately; matches
            // applies the same order, and setting a hash clears passwordChangeRequired.
            details.setMD5Password(MessageDigestUtil.MD5("pepper" + "old-one"), "pepper")
            assertTrue(details.md5 && details.matches("old-one"))
            assertFalse(details.passwordChangeRequired)
            // An empty salt is stored as null, and the SHA-256 of the bare password then matches.
            details.setSHAPassword(MessageDigestUtil.sha256("plain"), "")
            assertNull(details.salt)
            assertTrue(details.matches("plain"))

            val secret = details.secret
            // generateSecret concatenates the details uuid, the secret, the public settings uuid
            // and the password hash, so it changes whenever the password does.
            assertEquals(details.uuid + secret + XdPublicSettings.instance.uuid + details.password, details.generateSecret())
            // resetSecret replaces the secret with a new 42-character one.
            details.resetSecret()
            assertEquals(42, details.secret.length)
            assertNotEquals(secret, details.secret)
        }
        val holder = resolveBean(CoreAuthModuleHolder::class.java)
        // The policy lives on a shared bean that outlives this test, hence the reset in finally.
        holder.passwordStrengthPolicy = 4
        try {
            val e = assertFailsWith<WeakPasswordValidationException> { transaction { loginDetails(XdUser.new("ned"), "ned", "ned12345") } }
            // The exception reports the policy score that the password failed to reach.
            assertEquals(4, e.referenceScore)
        } finally {
            holder.passwordStrengthPolicy = 0
        }
    }
}
