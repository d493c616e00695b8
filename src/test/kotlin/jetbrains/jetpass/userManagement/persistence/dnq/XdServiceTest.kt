/*
 * Checks service registration and lookup, redirect URI handling and client secret storage.
 * Services resolve by uuid, key, a URL under their home URL, a redirect URI (absolute or relative
 * to a base URL) or an encoded `redirect_uri` parameter. The root service's home URL also sets the
 * default base URL of the `hostToBaseUrlConfiguration` bean, which is then used to resolve the
 * root service's relative redirect URIs. Untrusted redirect URIs form a bounded list, and
 * accepting one moves it into the sorted redirect list.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import java.net.URLEncoder
import java.util.Calendar

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.jetpass.ModuleTest

import org.apache.commons.codec.digest.DigestUtils
import org.junit.jupiter.api.Test

import webr.framework.url.HostToBaseUrlConfiguration

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class XdServiceTest : ModuleTest() {

    @Test
    fun `a service is registered with normalised URLs, and the service and root service rules hold`() {
        transaction {
            XdService.new("reg", "Registered").apply {
                homeUrl = "http://reg.example/app"
                baseUrl = " http://reg.example/a \n\nhttp://reg.example/a\nhttp://reg.example/b"
                viewers.add(XdUserGroup.new("viewers"))
            }
        }
        assertEquals("http://reg.example/a\nhttp://reg.example/b", transaction { XdService.resolve("reg")!!.baseUrl })

        assertFailsWith<ConstraintsValidationException> { transaction { XdService.new("reg", "Again") } }
        assertFailsWith<ConstraintsValidationException> { transaction { XdService.new("bad", "Bad").homeUrl = "not a url" } }
        // Viewers may only be groups or teams, so adding a user fails with a message saying so.
        val viewer = assertFailsWith<ConstraintsValidationException> {
            transaction { XdService.resolve("reg")!!.viewers.add(XdUser.new("viewer")) }
        }
        assertTrue(viewer.message!!.contains("groups and teams only"))

        assertFailsWith<ConstraintsValidationException> { transaction { XdRoots.rootService.trusted = false } }
        assertFailsWith<ConstraintsValidationException> { transaction { XdRoots.rootService.delete() } }
        val license = assertFailsWith<ConstraintsValidationException> { transaction { XdRoots.rootService.license = null } }
        assertTrue(license.message!!.contains("should have license"))

        // Changing the root service home URL updates `defaultBaseUrl` on the configuration bean.
        transaction { XdRoots.rootService.homeUrl = "http://hub.example/registered" }
        val configuration = application.context.getBean("hostToBaseUrlConfiguration") as HostToBaseUrlConfiguration
        assertEquals("http://hub.example/registered", configuration.defaultBaseUrl)
    }

    @Test
    fun `a service resolves by uuid, key, home URL, redirect URI and redirect parameter`() {
        val uuid = transaction {
            XdService.new("res", "Resolved").apply {
                homeUrl = "http://res.example/app"
                baseURLs = listOf("http://other.example/base")
                redirectURIs = listOf("http://cb.example/done", "relative/cb")
            }.uuid
        }
        transaction {
            val service = XdService.resolve("res")!!
            assertEquals(service, XdService.resolve(uuid))
            assertEquals(service, XdService.resolve("http://res.example/app/page"))
            assertEquals(service, XdService.resolve("http://cb.example/done"))
            assertEquals(service, XdService.resolve("http://other.example/base/relative/cb"))
            // A `redirect_uri` parameter is URL-decoded and matched like a redirect URI, wherever
            // the outer URL points.
            assertEquals(service, XdService.resolve("http://nowhere.example/login?redirect_uri=" +
                    URLEncoder.encode("http://cb.example/done", "UTF-8")))
            assertNull(XdService.resolve("http://nowhere.example/else"))
            // A relative string is not matched as it stands. Dropping the "/base" path segment
            // also fails to match.
            assertFalse(service.matchesRedirectUri("relative/cb"))
            assertFalse(service.matchesRedirectUri("http://other.example/relative/cb"))
            assertTrue(service.getAllRedirectUris().map { it.toString() }.contains("http://res.example/app/relative/cb/"))
        }
        transaction { XdRoots.rootService.apply { homeUrl = "http://hub.example/hub"; redirectURIs = listOf("oauth/cb") } }
        (application.context.getBean("hostToBaseUrlConfiguration") as HostToBaseUrlConfiguration).defaultBaseUrl = "http://base.example/hub"
        // The root service's relative redirect "oauth/cb" is matched against the configuration's
        // default base URL, not its own home URL.
        transaction { assertTrue(XdRoots.rootService.matchesRedirectUri("http://base.example/hub/oauth/cb")) }
        assertFailsWith<IllegalArgumentException> {
            // A redirect entry with a space is not a valid URI, so the check throws.
            XdService.matchesRedirectUri("http://a.example/", "http://a.example/", listOf("http://a b"))
        }
    }

    @Test
    fun `untrusted redirect URIs keep the newest 100 and an accepted one joins the sorted redirect list`() {
        transaction {
            val service = XdService.new("untrusted", "Untrusted").apply { redirectURIs = listOf("http://z.example/") }
            (0..100).forEach { service.addUntrustedRedirectUri("http://u.example/$it", "127.0.0.1", Calendar.getInstance()) }
            val pending = service.untrustedRedirectURIs.map { it.redirectURI }
            assertEquals(100, pending.size)
            assertFalse("http://u.example/0" in pending)

            service.acceptUntrustedRedirectUri("http://u.example/100")
            service.rejectUntrustedRedirectUri("http://u.example/99")
            assertEquals(listOf("http://u.example/100", "http://z.example/"), service.redirectURIs.toList())
            val left = service.untrustedRedirectURIs.map { it.redirectURI }
            assertFalse("http://u.example/100" in left || "http://u.example/99" in left)
            // 100 pending entries minus the accepted one and the rejected one leaves 98.
            assertEquals(98, left.size)
        }
    }

    @Test
    fun `the client secret is stored as a salted double hash and checked`() {
        transaction {
            val service = XdService.new("secret", "Secret")
            // `generateSecret` returns the plain secret. Only a 10-character salt and
            // `sha1Hex(sha1Hex(secret) + salt)` are stored.
            val secret = service.generateSecret()
            val salt = service.secretSalt!!
            assertEquals(10, salt.length)
            assertEquals(DigestUtils.sha1Hex(DigestUtils.sha1Hex(secret) + salt), service.secretHash)
            assertTrue(service.isValidSecret(secret))
            assertFalse(service.isValidSecret(secret + "x"))

            // Setting a secret keeps the existing salt and recomputes the hash.
            service.setSecret(secret)
            assertEquals(salt, service.secretSalt)
            service.setSecret("other")
            assertTrue(service.isValidSecret("other"))
            assertFalse(service.isValidSecret(secret))
            // A service that never got a secret rejects every candidate.
            assertFalse(XdService.new("nosecret", "No secret").isValidSecret(secret))
        }
    }
}
