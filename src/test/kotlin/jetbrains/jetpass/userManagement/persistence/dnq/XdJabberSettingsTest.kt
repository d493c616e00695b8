package jetbrains.jetpass.userManagement.persistence.dnq

import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

import jetbrains.exodus.database.exceptions.NullPropertyException
import jetbrains.jetpass.ModuleTest
import jetbrains.jetpass.notification.NotificationException

import org.junit.jupiter.api.Test

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class XdJabberSettingsTest : ModuleTest() {

    @Test
    fun `enabling needs host, port, login and password, and reset leaves it disabled on port 5222`() {
        for (unset in listOf<XdJabberSettings.() -> Unit>({ host = null }, { port = 0 }, { login = null }, { password = null })) {
            val e = assertFailsWith<NullPropertyException> {
                transaction {
                    XdRoots.jabberSettings.apply {
                        host = "localhost"
                        login = "hub"
                        password = "secret"
                        unset()
                        enabled = true
                    }
                }
            }
            assertTrue(e.propertyName.isNotEmpty())
        }
        transaction { XdRoots.jabberSettings.apply { host = "localhost"; login = "hub"; password = "secret"; enabled = true } }
        transaction { XdRoots.jabberSettings.reset() }
        transaction { XdRoots.jabberSettings.apply { assertEquals(listOf<Any?>(false, null, 5222), listOf(enabled, host, port)) } }
    }

    @Test
    fun `a test message fails as a notification error without a server or when the server does not speak XMPP`() {
        assertFailsWith<NotificationException> { transaction { XdRoots.jabberSettings.test("someone@example.com") } }
        ServerSocket(0, 5, InetAddress.getLoopbackAddress()).use { server ->
            thread(isDaemon = true) { runCatching { server.accept().close() } }
            transaction { XdRoots.jabberSettings.apply { host = "localhost"; port = server.localPort; login = "hub"; password = "secret" } }
            assertFailsWith<NotificationException> { transaction { XdRoots.jabberSettings.test("someone@example.com") } }
        }
    }
}
