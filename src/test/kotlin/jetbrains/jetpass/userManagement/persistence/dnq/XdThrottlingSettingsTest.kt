/*
 * Checks the whitelist of trusted keys kept on the throttling settings root. trust trims its
 * argument, adds a repeated key only once and rejects a blank one with IllegalArgumentException.
 * The second transaction reads the committed state: getTrustedKeys is sorted, and whiteList is the
 * same keys joined by commas.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.jetpass.ModuleTest

import org.junit.jupiter.api.Test

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class XdThrottlingSettingsTest : ModuleTest() {

    @Test
    fun `trusted keys are trimmed, sorted and listed once, and a blank key is refused`() {
        transaction {
            val settings = XdRoots.throttlingSettings
            settings.trust("bob")
            settings.trust(" alice ")
            settings.trust("bob")
            assertFailsWith<IllegalArgumentException> { settings.trust("  ") }
        }
        transaction {
            assertEquals(listOf("alice", "bob"), XdRoots.throttlingSettings.getTrustedKeys().toList())
            assertEquals("alice,bob", XdRoots.throttlingSettings.whiteList)
        }
    }
}
