/*
 * Checks how consent approvals for a client and a set of scope services are stored and looked up.
 * Within one transaction, an approval for a user and client is created with two scopes, approved
 * again with the scopes in reverse order, and looked up by several scope sets. Then its expiry is
 * moved into the past, so the lookup has to treat it as gone.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.oauth

import jetbrains.jetpass.ModuleTest
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import kotlinx.dnq.query.size

import org.joda.time.DateTime
import org.junit.jupiter.api.Test

import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class XdApprovedScopeTest : ModuleTest() {

    @Test
    fun `one approval per user, client and scope set, renewed by a new consent and dropped once expired`() {
        transaction {
            val user = XdUser.new("consenting")
            val client = XdService.new("client", "Client")
            val first = XdService.new("first", "First")
            val second = XdService.new("second", "Second")

            val approved = XdApprovedScope.createOrUpdate(client, user, sequenceOf(first, second))
            val expected = DateTime.now().plusSeconds(XdRoots.internalSettings.rememberMeInterval)
            assertTrue(Math.abs(approved.expiresOn.millis - expected.millis) < 60_000)
            // Approving the same two scopes in the other order gives back the same entity, so the
            // scope set is matched without regard to order and no second record is made.
            assertEquals(approved, XdApprovedScope.createOrUpdate(client, user, sequenceOf(second, first)))
            assertEquals(approved, XdApprovedScope.find(user, client, sequenceOf(second, first)))
            assertEquals(1, XdApprovedScope.all().size())
            // A request for only one of the two approved scopes finds nothing, so a lookup must
            // match the whole scope set, not a subset.
            assertNull(XdApprovedScope.find(user, client, sequenceOf(first)))

            approved.expiresOn = DateTime.now().minusSeconds(1)
            assertNull(XdApprovedScope.find(user, client, sequenceOf(first, second)))
            assertEquals(0, XdApprovedScope.all().size())
        }
    }
}
