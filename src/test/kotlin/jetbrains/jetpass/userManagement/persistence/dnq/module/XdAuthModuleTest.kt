/*
 * Tests auth modules: the built-in core module surviving a restart, which credentials each module
 * accepts, ordering, unique names and URLs, timeouts, key store use and OAuth2 client checks.
 * External modules come from TestAuthModules, where the answer function decides what their shared
 * handler returns. The restart test stops the application and starts a new one on the same data
 * directory.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.module

import jetbrains.jetpass.ModuleTest
import jetbrains.jetpass.api.Alias
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.dnq.authentication.ServletRequestCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.UsernamePasswordCredentials
import jetbrains.jetpass.auth.module.dnq.ui.json.ButtonAuthModuleJSON
import jetbrains.jetpass.service.api.JetPassApplication
import jetbrains.jetpass.spring.resolveBean
import jetbrains.jetpass.userManagement.persistence.authmodule.CoreAuthModuleHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore
import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.flush
import jetbrains.jetpass.userManagement.persistence.dnq.loginContext
import jetbrains.jetpass.userManagement.persistence.dnq.refused
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.first
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull

import kotlin.test.assertTrue

class XdAuthModuleTest : ModuleTest() {
    /**
     * Fixed details the handler returns whenever a test wants authentication to succeed.
     */
    private val found = object : UserDetails {
        override fun getAuthModule(): AuthModule? = null
        override fun getId() = "found"
        override fun getAliases(): Iterable<Alias>? = null
    }
    /**
     * Builds the start URL from the module id, which the OAuth2 button's url is checked against.
     */
    private val authUrl = object : AuthUrl {
        override fun getFederatedStartURL(moduleId: String) = "start/$moduleId"
    }

    /**
     * Creates a password module named by the argument, with a URL built from that name.
     */
    private fun password(name: String) = TestPasswordModule.new { init(name, "http://$name.test") }

    @Test
    fun `the built-in module is made at the start, logs registered users in by password and stays after a restart`() {
        val pw = "Tr0ub4dor&3xyz!"
        val module = transaction {
            XdUser.register("Ann Lee", " ann@example.org ", "ann", pw, loginContext)
            // The invite fails to send mail, but runCatching swallows the error, so the
            // transaction commits with the invited user and its token.
            runCatching { XdUser.invite("bo@example.org", null) }
            XdCoreAuthModule.instance
        }
        val deadline = System.currentTimeMillis() + 10_000
        // The last access time is set some time after registration, so the loop polls for up to 10
        // seconds before stopping the application.
        while (transaction { XdPasswordUserDetails.login("ann", pw)!!.lastAccessTime } == null && System.currentTimeMillis() < deadline) Thread.sleep(100)
        application.stop()
        application = JetPassApplication(application.dataDirectory).start()
        transaction {
            // the module held since this start: the one made before the restart
            val core = resolveBean(CoreAuthModuleHolder::class.java).coreAuthModule
            // After the restart, the holder keeps the core module created before it, and exactly
            // one core module exists.
            assertEquals(module, core)
            assertEquals(1, XdCoreAuthModule.all().size())
            val details = assertNotNull(XdPasswordUserDetails.login("ann", pw))
            // The persisted access time is the one from loginContext.
            assertEquals(1000L, details.lastAccessTime?.millis)
            // A correct password yields details whose id is the details' uuid, and a wrong
            // password gives null.
            assertEquals(details.uuid, core.authenticate(UsernamePasswordCredentials("ann", pw))?.getId())
            assertNull(core.authenticate(UsernamePasswordCredentials("ann", "wrong-$pw")))
            assertNotNull(XdUser.query(XdUser::login eq "bo").first().passwordRestoreToken)
        }
    }

    @Test
    fun `only an enabled module of the credentials type authenticates, OAuth2 only its own request`() {
        transaction {
            val module = password("ldap")
            answer = { found }
            assertEquals(found, module.authenticate(UsernamePasswordCredentials("ann", "secret")))
            // Request credentials are not the type this module takes, so the result is null even
            // though the handler would answer.
            assertNull(module.authenticate(ServletRequestCredentials(module.entity)))
            module.disabled = true
            // A disabled module gives null.
            assertNull(module.authenticate(UsernamePasswordCredentials("ann", "secret")))
            module.disabled = false
            answer = { throw AuthenticationException("refused") }
            // An exception thrown by the handler passes through authenticate.
            assertFailsWith<AuthenticationException> { module.authenticate(UsernamePasswordCredentials("ann", "secret")) }
            assertEquals("ldap", module.getAuthModuleDescriptor(authUrl).name)

            val oauth = TestOAuth2Module.new { init("hub", "http://hub.test"); clientId = "id"; clientSecret = "secret" }
            // An OAuth2 module applies only to request credentials built from its own entity.
            assertTrue(oauth.isApplicable(ServletRequestCredentials(oauth.entity)))
            assertTrue(!oauth.isApplicable(ServletRequestCredentials(module.entity)))
            val button = assertIs<ButtonAuthModuleJSON>(oauth.getAuthModuleDescriptor(authUrl))
            // The button links to the start URL for the module's uuid and carries the icon from
            // getIconUri.
            assertEquals("start/${oauth.uuid}" to "icon", button.url to button.icon)
            assertFailsWith<UnsupportedOperationException> { oauth.serialize(found) }
            oauth.clientSecret = null
            // Without a client secret, the module offers no descriptor at all.
            assertNull(oauth.getAuthModuleDescriptor(authUrl))
            oauth.delete()
        }
    }

    @Test
    fun `modules are ordered, named and addressed uniquely, with valid URLs and timeouts`() {
        transaction {
            val first = password("first")
            val second = password("second")
            val third = password("third")
            // New modules get consecutive ordinals, in order of creation.
            assertEquals(listOf(1, 2), listOf(second, third).map { it.ordinal - first.ordinal })
            // Defaults: both timeouts are 5000, and creating new users is on.
            assertEquals(5000 to 5000, first.connectionTimeout to first.readTimeout)
            assertTrue(first.createNewUsers)
            flush()
            third.ordinal = 0
            flush()
            val sorted = XdAuthModule.sorted.toList()
            assertEquals(listOf(third, first, second), sorted.filter { it in listOf(first, second, third) })
            // After third is moved to 0 and the session flushed, the sorted list is renumbered so
            // that each ordinal equals its position, starting from 0.
            assertEquals(sorted.indices.toList(), sorted.map { it.ordinal })

            // URL matching ignores case.
            assertTrue(first.matchesUrl("HTTP://FIRST.test"))
            // Without a change-password path, the URL is the module URL. A relative path is joined
            // to it with a slash.
            assertEquals("http://first.test", first.changePasswordURL)
            first.changePasswordUri = "change"
            assertEquals("http://first.test/change", first.changePasswordURL)
            XdUser.new("xan").details.add(XdLoginUserDetails.new("xan", "Tq8#rLw2-zX", first))
            // accountsSize counts the login details tied to this module.
            assertEquals(1, first.accountsSize)

            val key = XdKeyStore.new { initUUID(); name = "keys"; data = "data"; password = "secret" }
            second.key = key
        }
        // Names and URLs must be unique across modules, and the URL must be valid.
        refused("[name]") { TestPasswordModule.new { init("first", "http://other.test") } }
        refused("[url]") { TestPasswordModule.new { init("fourth", "http://first.test") } }
        refused("should be valid url") { TestPasswordModule.new { init("fifth", "not a url") } }
        // A negative read timeout is refused.
        refused("readTimeout should be at least 0") { password("sixth").readTimeout = -1 }
        // A key store still referenced by a module cannot be deleted, and the message names that
        // module.
        refused("used by auth module \"second\"") { XdKeyStore.all().toList().forEach { it.delete() } }
        // Enabling an OAuth2 module that has no client id is refused, with a message naming the
        // property cliendId.
        refused("[cliendId]") {
            val oauth = TestOAuth2Module.new { init("seventh", "http://seventh.test"); disabled = true }
            flush()
            oauth.disabled = false
        }
    }
}
