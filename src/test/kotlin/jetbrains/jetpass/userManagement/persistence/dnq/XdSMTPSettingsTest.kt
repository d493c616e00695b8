/*
 * Checks which SMTP settings are required and runs real mail through a GreenMail server started in
 * the same JVM. The test points `XdRoots.smtpSettings` at the server's port, then sends a test
 * mail, a mail to a user and a registration mail. The received messages are read in order, each
 * `waitForIncomingEmail` call waiting for the running total to reach the next count.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.NullPropertyException
import jetbrains.jetpass.ModuleTest

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.first
import kotlinx.dnq.query.query

import org.junit.jupiter.api.Test

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class XdSMTPSettingsTest : ModuleTest() {

    @Test
    fun `enabling needs a host, a port and a personal sender address, and a valid protocol`() {
        // Each lambda unsets one required field after host and sender are set. Enabling must then
        // fail with `NullPropertyException`, and a port of 0 counts as unset.
        for (unset in listOf<XdSMTPSettings.() -> Unit>({ host = null }, { port = 0 }, { from = null })) {
            assertFailsWith<NullPropertyException> {
                transaction {
                    XdRoots.smtpSettings.apply {
                        host = "localhost"
                        from = "hub@example.com"
                        unset()
                        enabled = true
                    }
                }
            }
        }
        // The sender must parse as a mail address, and the protocol must be one of the known
        // values.
        assertFailsWith<ConstraintsValidationException> { transaction { XdRoots.smtpSettings.from = "not an address" } }
        assertFailsWith<ConstraintsValidationException> { transaction { XdRoots.smtpSettings.protocol = "pigeon" } }
    }

    @Test
    fun `a test mail and a user's mail go through the configured SMTP server`() {
        // GreenMail, an SMTP server in this JVM on a free loopback port
        val server = GreenMail(ServerSetupTest.SMTP.dynamicPort()).apply { start() }
        try {
            transaction {
                XdRoots.smtpSettings.apply {
                    host = "localhost"
                    // The port GreenMail picked is copied into the settings.
                    port = server.smtp.port
                    from = "hub@example.com"
                }
            }
            // `test` is called before `enabled` is set in this test.
            transaction { XdRoots.smtpSettings.test("admin@example.com") }
            // This waits up to 10000 ms until the server has received 1 message in total.
            assertTrue(server.waitForIncomingEmail(10000, 1))
            val test = server.receivedMessages.single()
            assertEquals("admin@example.com", test.allRecipients.single().toString())
            assertTrue(test.subject.startsWith("Test email from"), test.subject)

            transaction {
                XdRoots.smtpSettings.enabled = true
                XdUser.new("mailee")
            }
            // The user is looked up again by login because it was created in an earlier
            // transaction.
            transaction { XdRoots.smtpSettings.send(XdUser.query(XdUser::login eq "mailee").first(), "mailee@example.com", "Greetings", "<b>Hello there</b>", null) }
            assertTrue(server.waitForIncomingEmail(10000, 2))
            val mail = server.receivedMessages.last()
            assertEquals(listOf("hub@example.com", "Greetings"), listOf(mail.from.single().toString(), mail.subject))
            assertTrue(mail.allRecipients.single().toString().endsWith("<mailee@example.com>"))
            assertTrue(mail.content.toString().contains("<b>Hello there</b>"))
            // Exactly two messages have arrived so far: the test mail and this one.
            assertEquals(2, server.receivedMessages.size)

            // registering with SMTP on mails the new user a link to verify the email
            transaction { XdUser.register("Reg", "reg@example.com", "reg", "Tq8#rLw2-zX", loginContext) }
            assertTrue(server.waitForIncomingEmail(10000, 3))
            val welcome = server.receivedMessages.last()
            assertTrue(welcome.allRecipients.single().toString().endsWith("<reg@example.com>"))
            assertTrue(welcome.subject.startsWith("Welcome to"), welcome.subject)
            // The verification code is read from the registered user's email contact, and the
            // welcome mail body must contain it.
            val code = transaction { XdPasswordUserDetails.login("reg", "Tq8#rLw2-zX")!!.email!!.verificationCode }
            assertTrue(welcome.content.toString().contains(code!!))
        } finally {
            server.stop()
        }
    }
}
