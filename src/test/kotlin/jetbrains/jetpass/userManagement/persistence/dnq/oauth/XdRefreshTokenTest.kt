/*
 * Checks issuing, scope matching, access logging and scope-driven removal of refresh tokens. The
 * first transaction issues a token for a user, a client and two scope services, checks repeat
 * issuing and the guest refusal, and returns the token. The later transactions flush the access
 * log and then delete the scope services one at a time, checking after each deletion whether the
 * token can still be resolved.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.oauth

import jetbrains.jetpass.ModuleTest
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.userManagement.accessLog.AccessLogSaver
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import kotlinx.dnq.query.first
import kotlinx.dnq.query.query
import kotlinx.dnq.query.eq

import org.junit.jupiter.api.Test

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class XdRefreshTokenTest : ModuleTest() {

    @Test
    fun `a refresh token is issued once per user, client and scope, matches a narrower scope and goes with its scope`() {
        val token = transaction {
            val user = XdUser.new("refreshing")
            val client = XdService.new("client", "Client")
            val first = XdService.new("first", "First")
            val second = XdService.new("second", "Second")
            // Issuing again for the same user and client with the scopes reordered returns the
            // same token, so there is one token per user, client and scope set.
            val token = XdRefreshToken.emit(user, client, listOf(first, second))
            assertEquals(token, XdRefreshToken.emit(user, client, listOf(second, first)))

            // assertNotNull returns its argument, so found is the non-null access token resolved
            // from the refresh token.
            val found = assertNotNull(XdRefreshToken.getAccessToken(token))
            // A request for a subset of the granted scopes, including the empty set, matches.
            // Adding the client, which was never granted as a scope, does not.
            assertTrue(found.matches(listOf(first)) && found.matches(emptyList()))
            assertFalse(found.matches(listOf(first, client)))
            found.access()

            // The guest user cannot be given a refresh token and is refused with
            // IllegalArgumentException.
            assertFailsWith<IllegalArgumentException> { XdRefreshToken.emit(XdRoots.guest!!, client, listOf(first)) }
            token
        }
        // An empty scope list is refused with EmptyFieldException, and the failing transaction is
        // wrapped whole.
        assertFailsWith<EmptyFieldException> {
            transaction { XdRefreshToken.emit(XdUser.new("unscoped"), XdService.new("unscoped", "Unscoped"), emptyList()) }
        }
        (application.context.getBean("accessLogSaver") as AccessLogSaver).flush()
        transaction { assertNotNull(XdRefreshToken.getAccessToken(token)!!.lastAccessTime) }

        // With one of its two scopes deleted the token still resolves. Once the second, and last,
        // scope is deleted, getAccessToken returns null.
        transaction { XdService.query(XdService::key eq "first").first().delete() }
        transaction { assertNotNull(XdRefreshToken.getAccessToken(token)) }
        transaction { XdService.query(XdService::key eq "second").first().delete() }
        transaction { assertNull(XdRefreshToken.getAccessToken(token)) }
    }
}
