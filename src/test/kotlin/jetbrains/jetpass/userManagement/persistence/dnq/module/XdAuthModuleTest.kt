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
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore
import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.flush
import jetbrains.jetpass.userManagement.persistence.dnq.refused
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull

import kotlin.test.assertTrue

class XdAuthModuleTest : ModuleTest() {
    private val found = object : UserDetails {
        override fun getAuthModule(): AuthModule? = null
        override fun getId() = "found"
        override fun getAliases(): Iterable<Alias>? = null
    }
    private val authUrl = object : AuthUrl {
        override fun getFederatedStartURL(moduleId: String) = "start/$moduleId"
    }

    private fun password(name: String) = TestPasswordModule.new { init(name, "http://$name.test") }

    @Test
    fun `only an enabled module of the credentials type authenticates, OAuth2 only its own request`() {
        transaction {
            val module = password("ldap")
            answer = { found }
            assertEquals(found, module.authenticate(UsernamePasswordCredentials()))
            assertNull(module.authenticate(ServletRequestCredentials(module.entity)))
            module.disabled = true
            assertNull(module.authenticate(UsernamePasswordCredentials()))
            module.disabled = false
            answer = { throw AuthenticationException("refused") }
            assertFailsWith<AuthenticationException> { module.authenticate(UsernamePasswordCredentials()) }
            assertEquals("ldap", module.getAuthModuleDescriptor(authUrl).name)

            val oauth = TestOAuth2Module.new { init("hub", "http://hub.test"); clientId = "id"; clientSecret = "secret" }
            assertTrue(oauth.isApplicable(ServletRequestCredentials(oauth.entity)))
            assertTrue(!oauth.isApplicable(ServletRequestCredentials(module.entity)))
            val button = assertIs<ButtonAuthModuleJSON>(oauth.getAuthModuleDescriptor(authUrl))
            assertEquals("start/${oauth.uuid}" to "icon", button.url to button.icon)
            assertFailsWith<UnsupportedOperationException> { oauth.serialize(found) }
            oauth.clientSecret = null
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
            assertEquals(listOf(1, 2), listOf(second, third).map { it.ordinal - first.ordinal })
            assertEquals(5000 to 5000, first.connectionTimeout to first.readTimeout)
            assertTrue(first.createNewUsers)
            flush()
            third.ordinal = 0
            flush()
            val sorted = XdAuthModule.sorted.toList()
            assertEquals(listOf(third, first, second), sorted.filter { it in listOf(first, second, third) })
            assertEquals(sorted.indices.toList(), sorted.map { it.ordinal })

            assertTrue(first.matchesUrl("HTTP://FIRST.test"))
            assertEquals("http://first.test", first.changePasswordURL)
            first.changePasswordUri = "change"
            assertEquals("http://first.test/change", first.changePasswordURL)
            XdUser.new("xan").details.add(XdLoginUserDetails.new("xan", "Tq8#rLw2-zX", first))
            assertEquals(1, first.accountsSize)

            val key = XdKeyStore.new { initUUID(); name = "keys"; data = "data"; password = "secret" }
            second.key = key
        }
        refused("[name]") { TestPasswordModule.new { init("first", "http://other.test") } }
        refused("[url]") { TestPasswordModule.new { init("fourth", "http://first.test") } }
        refused("should be valid url") { TestPasswordModule.new { init("fifth", "not a url") } }
        refused("readTimeout should be at least 0") { password("sixth").readTimeout = -1 }
        refused("used by auth module \"second\"") { XdKeyStore.all().toList().forEach { it.delete() } }
        refused("[cliendId]") {
            val oauth = TestOAuth2Module.new { init("seventh", "http://seventh.test"); disabled = true }
            flush()
            oauth.disabled = false
        }
    }
}
