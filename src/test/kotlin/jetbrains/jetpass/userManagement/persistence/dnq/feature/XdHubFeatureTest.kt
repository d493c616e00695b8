/*
 * Checks how feature flags are evaluated. An unknown key counts as enabled, a known flag with no
 * stored row falls back to its default, and findOrCreate keeps one row per flag. An enabled scoped
 * flag is on only for principals its scope groups cover: users through group membership, and every
 * user once All Users is a scope.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.feature

import jetbrains.jetpass.ModuleTest
import jetbrains.jetpass.userManagement.persistence.dnq.XdAllUsersGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import jetbrains.jetpass.userManagement.persistence.feature.FeatureFlag

import org.junit.jupiter.api.Test

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class XdHubFeatureTest : ModuleTest() {

    @Test
    fun `a flag is on by its stored row or its default, and a scoped flag only for the principals in scope`() {
        transaction {
            // A key that matches no flag is reported as enabled.
            assertTrue(XdHubFeature.isEnabled("no.such.feature"))
            val plain = FeatureFlag.find(FeatureFlag.CLIENT_CERT_AUTH_KEY)!!
            assertNull(XdHubFeature.find(plain))
            // This flag reads as disabled while it has no stored row.
            assertFalse(XdHubFeature.isEnabled(plain.key))
            val row = XdHubFeature.findOrCreate(plain)
            assertEquals(row, XdHubFeature.findOrCreate(plain))
            row.enabled = true
            assertTrue(XdHubFeature.isEnabled(plain))

            val scoped = FeatureFlag.values.first { it.isScoped }
            val feature = XdHubFeature.findOrCreate(scoped).apply { enabled = true }
            val service = XdService.new("featured", "Featured")
            val group = XdUserGroup.new("testers")
            val tester = XdUser.new("tester").also { group.addUser(it) }
            val other = XdUser.new("other")
            // An enabled scoped flag with no scopes is off, including for the service.
            assertFalse(XdHubFeature.isEnabled(scoped))
            assertFalse(XdHubFeature.isEnabled(scoped, service))

            feature.scopes.add(group)
            // With one scope group, the service and the group's member are in scope, and the other
            // user is not.
            assertEquals(listOf(true, true, false), listOf(service, tester, other).map { XdHubFeature.isEnabled(scoped, it) })
            feature.scopes.add(XdAllUsersGroup.instance)
            // Adding All Users as a scope turns the flag on for a user in no scope group.
            assertTrue(XdHubFeature.isEnabled(scoped.key, other))
            // A group is not accepted as the principal of this check.
            assertFailsWith<UnsupportedOperationException> { XdHubFeature.isEnabled(scoped, group) }
            feature.enabled = false
            // Disabling the row turns the flag off, even for users in scope.
            assertFalse(XdHubFeature.isEnabled(scoped, tester))
        }
    }
}
