/*
 * Checks that each settings type starts with one instance holding its defaults, and that `reset`
 * brings those defaults back. One transaction changes several fields and a later one resets the
 * settings, so the checks read committed values. The license entity does not support `reset`.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.jetpass.ModuleTest
import jetbrains.jetpass.api.settings.Locale

import kotlinx.dnq.query.size
import kotlinx.dnq.util.isDefined

import org.junit.jupiter.api.Test

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class XdSettingsTest : ModuleTest() {
    /**
     * Wraps a tag string in an anonymous `Locale`, so any tag can be assigned, including an empty
     * one.
     */
    private fun locale(tag: String) = object : Locale {
        override val name = tag
    }

    @Test
    fun `each settings type has one instance from the start, and reset restores its defaults`() {
        transaction {
            assertEquals(XdSMTPSettings.instance, XdRoots.smtpSettings)
            listOf(XdPublicSettings, XdInternalSettings, XdSMTPSettings, XdJabberSettings, XdBackupSettings,
                    XdImportSettings, XdThrottlingSettings, XdClientCertAuthSettings).forEach { assertEquals(1, it.all().size()) }
            // The session interval defaults to 3600 and the client certificate header defaults to
            // "SSL_CLIENT_CERT".
            assertEquals(3600, XdRoots.internalSettings.sessionInterval)
            assertEquals("SSL_CLIENT_CERT", XdRoots.clientCertAuthSettings.certificateHeader)
            assertTrue(XdRoots.publicSettings.isDefined(XdPublicSettings::endUserAgreement))
        }
        transaction {
            XdRoots.internalSettings.apply {
                sessionInterval = 1
                rememberMeInterval = 2
                hashAnonymization = true
            }
            XdRoots.publicSettings.apply {
                locale = locale("de-AT")
                // The stored value read back after both of these assignments is "de".
                locale = locale("")
                loginMessage = "Welcome"
                emailVerificationRequired = true
            }
            XdRoots.clientCertAuthSettings.certificateHeader = "X_CERT"
        }
        transaction {
            assertEquals("de", XdRoots.publicSettings._locale)
            // `reset` is called on each settings object in turn in the same transaction, and the
            // results are read in the next one.
            listOf(XdRoots.internalSettings, XdRoots.publicSettings, XdRoots.clientCertAuthSettings).forEach { it.reset() }
        }
        transaction {
            XdRoots.internalSettings.apply {
                // The defaults come back: 3600 for the session and 7776000 for remember-me, which
                // is 90 days of 86400 seconds. `hashAnonymization` returns to true.
                assertEquals(listOf(3600, 7776000), listOf(sessionInterval, rememberMeInterval))
                assertTrue(hashAnonymization)
            }
            XdRoots.publicSettings.apply {
                // The locale returns to "en", the login message is cleared and email verification
                // is no longer required.
                assertEquals("en", locale.name)
                assertNull(loginMessage)
                assertFalse(emailVerificationRequired)
            }
            assertEquals("SSL_CLIENT_CERT", XdRoots.clientCertAuthSettings.certificateHeader)
            // The license does not support `reset` and throws `UnsupportedOperationException`.
            assertFailsWith<UnsupportedOperationException> { XdRoots.hubLicense.reset() }
        }
    }
}
