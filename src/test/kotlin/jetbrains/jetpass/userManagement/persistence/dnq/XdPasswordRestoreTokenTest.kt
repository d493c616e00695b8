/*
 * Checks password restore tokens. A token made for a known email has a 64-character code and
 * expires about three hours ahead; restoring through it sets the new password, marks the email
 * verified and uses the code up. An expired code reports expired once and invalid afterwards, and
 * a second request for the same email replaces the first token. A user without password details
 * gets email details from the token's address, while an empty address is refused.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.jetpass.ModuleTest
import jetbrains.jetpass.pojo.api.authority.profile.EmailContactImpl
import jetbrains.jetpass.userManagement.persistence.PasswordRestoreException
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdCoreAuthModule
import kotlinx.dnq.query.toList
import org.joda.time.DateTime
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull

import kotlin.test.assertTrue

class XdPasswordRestoreTokenTest : ModuleTest() {
    private val pw = "Tq8#rLw2-zX"

    /**
     * Runs the block, expects PasswordRestoreException and returns its code, so the cases compare
     * on the error code alone.
     */
    private fun restoreError(block: () -> Unit) = assertFailsWith<PasswordRestoreException> { block() }.code

    @Test
    fun `a token found by its code sets the new password once and verifies the email`() {
        transaction {
            val user = XdUser.new("ivy")
            val details = XdEmailUserDetails.new(EmailContactImpl("ivy@example.com"), XdCoreAuthModule.instance, pw)
            user.details.add(details)
            flush()
            assertEquals("restore-password-email-not-found", restoreError { XdPasswordRestoreToken.createToken("nobody@example.com") })

            val token = XdPasswordRestoreToken.createToken("ivy@example.com")
            assertEquals(64, token.code.length)
            // The one-minute margins either side of three hours absorb the time between creating
            // and checking the token.
            assertTrue(token.expiresAt!!.isAfter(DateTime.now().plusHours(3).minusMinutes(1)))
            assertTrue(token.expiresAt!!.isBefore(DateTime.now().plusHours(3).plusMinutes(1)))
            assertEquals(token, XdPasswordRestoreToken.findToken(token.code))
            val code = token.code
            // restorePassword returns the details it changed.
            assertEquals(details, token.restorePassword("Nw5!pQz7-yV"))
            assertTrue(details.matches("Nw5!pQz7-yV"))
            assertTrue(details.email!!.verified)
            // The token was consumed by the restore, so its code no longer resolves.
            assertEquals("restore-password-invalid-code", restoreError { XdPasswordRestoreToken.findToken(code) })

            // An explicit expiry a minute in the past makes the token already expired.
            val old = XdPasswordRestoreToken.createToken(user, details, null, DateTime.now().minusMinutes(1))
            assertEquals("restore-password-expired", restoreError { XdPasswordRestoreToken.findToken(old.code) })
            // The first lookup reports expiry; after it the code is unknown.
            assertEquals("restore-password-invalid-code", restoreError { XdPasswordRestoreToken.findToken(old.code) })

            details.passwordChangeRequired = true
            val forced = XdPasswordRestoreToken.createToken(user, details, null, null)
            // The details already hold this password and require a change, so restoring the same
            // value is refused as not changed.
            assertEquals("restore-password-not-changed", restoreError { forced.restorePassword("Nw5!pQz7-yV") })
        }
    }

    @Test
    fun `a second request replaces the first token, whose code is then invalid`() {
        transaction { XdUser.new("lee").details.add(XdEmailUserDetails.new(EmailContactImpl("lee@example.com"), XdCoreAuthModule.instance, pw)) }
        val first = transaction { XdPasswordRestoreToken.createToken("lee@example.com").code }
        val second = transaction { XdPasswordRestoreToken.createToken("lee@example.com").code }
        // The second request replaced the first token, so its code is invalid.
        assertEquals("restore-password-invalid-code", restoreError { transaction { XdPasswordRestoreToken.findToken(first) } })
        transaction { XdPasswordRestoreToken.findToken(second).restorePassword("Nw5!pQz7-yV") }
        // The restored password now logs in by email.
        transaction { assertNotNull(XdPasswordUserDetails.login("lee@example.com", "Nw5!pQz7-yV")) }
    }

    @Test
    fun `a user without password details gets email details from the token`() {
        transaction {
            val user = XdUser.new("jay")
            // With no details, the token carries the email that the restore turns into new email
            // details.
            val token = XdPasswordRestoreToken.createToken(user, null, "jay@example.com", null)
            val details = token.restorePassword(pw) as XdEmailUserDetails
            assertEquals("jay@example.com", details.email!!.email)
            assertTrue(details.matches(pw))
            // The new details are the user's only details.
            assertEquals(listOf<XdBaseUserDetails>(details), user.details.toList())
        }
        // An empty email with no details is refused as an illegal argument.
        assertFailsWith<IllegalArgumentException> { transaction { XdPasswordRestoreToken.createToken(XdUser.new("kay"), null, "", null) } }
    }
}
