/*
 * The first test shows that enabling the Jabber settings with any one of host, port, login or
 * password unset fails with NullPropertyException naming the property, and that reset leaves them
 * disabled with no host on port 5222. The second shows that a test message fails as
 * NotificationException when no XMPP server answers. The third starts Vysper in this JVM on a free
 * port, with TLS on a freshly made keystore that the JVM trust store properties point at. A Smack
 * client logged in as the recipient receives the test message, and then a contact's verification
 * code, which is refused until the settings are enabled. The finally block stops both ends,
 * restores the trust store properties and deletes the keystore.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

import jetbrains.exodus.database.exceptions.NullPropertyException
import jetbrains.jetpass.ModuleTest
import jetbrains.jetpass.notification.NotificationException

import org.apache.vysper.mina.TCPEndpoint
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry
import org.apache.vysper.xmpp.addressing.EntityImpl
import org.apache.vysper.xmpp.authorization.AccountManagement
import org.apache.vysper.xmpp.protocol.ProtocolWorker
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext
import org.apache.vysper.xmpp.server.XMPPServer
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.junit.jupiter.api.Test

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class XdJabberSettingsTest : ModuleTest() {

    @Test
    fun `enabling needs host, port, login and password, and reset leaves it disabled on port 5222`() {
        // A port of 0 counts as unset, like the null fields.
        for (unset in listOf<XdJabberSettings.() -> Unit>({ host = null }, { port = 0 }, { login = null }, { password = null })) {
            val e = assertFailsWith<NullPropertyException> {
                transaction {
                    XdRoots.jabberSettings.apply {
                        host = "localhost"
                        login = "hub"
                        password = "secret"
                        // unset runs after the three assignments, so exactly one required value is
                        // missing when enabled is set.
                        unset()
                        enabled = true
                    }
                }
            }
            // The exception names the missing property.
            assertTrue(e.propertyName.isNotEmpty())
        }
        transaction { XdRoots.jabberSettings.apply { host = "localhost"; login = "hub"; password = "secret"; enabled = true } }
        transaction { XdRoots.jabberSettings.reset() }
        transaction { XdRoots.jabberSettings.apply { assertEquals(listOf<Any?>(false, null, 5222), listOf(enabled, host, port)) } }
    }

    @Test
    fun `a test message fails as a notification error without a server or when the server does not speak XMPP`() {
        // With the settings as this test finds them, the send fails as a notification error.
        assertFailsWith<NotificationException> { transaction { XdRoots.jabberSettings.test("someone@example.com") } }
        ServerSocket(0, 5, InetAddress.getLoopbackAddress()).use { server ->
            thread(isDaemon = true) { runCatching { server.accept().close() } }
            transaction { XdRoots.jabberSettings.apply { host = "localhost"; port = server.localPort; login = "hub"; password = "secret" } }
            assertFailsWith<NotificationException> { transaction { XdRoots.jabberSettings.test("someone@example.com") } }
        }
    }

    @Test
    fun `a test message and a contact's verification link go through the configured XMPP server to the Jabber ID`() {
        // Vysper, an XMPP server in this JVM, with TLS on a key made for localhost that the JVM is told to trust
        // (pom.xml keeps TLS servers in tests at TLS 1.2: Vysper's MINA 2.0.2 leaves unread a TLS 1.3 client's first
        // encrypted data that comes in one read with the handshake's last message, and the stream stalls)
        val keyStore = File(Files.createTempDirectory("xmpp").toFile(), "localhost.jks")
        // The running JDK's keytool makes an RSA key pair for CN=localhost with a matching DNS
        // SAN, so the client's host name check passes.
        val keytool = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair",
                "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-storetype", "JKS", "-keystore", keyStore.path, "-storepass", "secret", "-keypass", "secret")
                .inheritIO().start()
        // The keystore is used only after keytool exits with 0.
        assertEquals(0, keytool.waitFor())
        val trustStore = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")
        // Keeps the earlier values, null included, so the finally block can restore or clear each
        // one.
        val previous = trustStore.associateWith { System.getProperty(it) }
        // The same keystore serves as the server's key and as the client's trust store.
        trustStore.zip(listOf(keyStore.path, "secret", "JKS")).forEach { (key, value) -> System.setProperty(key, value) }
        // Opening and closing a socket on port 0 yields a free port for the endpoint.
        val port = ServerSocket(0).use { it.localPort }
        val server = XMPPServer("localhost").apply {
            setStorageProviderRegistry(MemoryStorageProviderRegistry().also { registry ->
                val accounts = registry.retrieve(AccountManagement::class.java) as AccountManagement
                // The hub account is the sender the settings log in as; admin is the recipient.
                accounts.addUser(EntityImpl.parseUnchecked("hub@localhost"), "secret")
                accounts.addUser(EntityImpl.parseUnchecked("admin@localhost"), "password")
            })
            addEndpoint(TCPEndpoint().apply { setPort(port) })
            setTLSCertificateInfo(keyStore, "secret")
            start()
            // Vysper queues each stanza to a pool of threads, so a session's stanzas run out of order and see its state
            // stale (a <proceed/> written as a new stream, after a second XML declaration); the worker that the pool
            // runs takes them in order, in the session's own I/O thread
            DefaultServerRuntimeContext::class.java.getDeclaredField("stanzaProcessor")
                    .apply { isAccessible = true }.set(serverRuntimeContext, ProtocolWorker())
        }
        // Smack client for the recipient; its TLS trusts the server through the properties set
        // above.
        val recipient = XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHost("localhost").setPort(port).setXmppDomain("localhost")
                .setUsernameAndPassword("admin", "password").build())
        try {
            val received = LinkedBlockingQueue<Message>()
            recipient.connect().login()
            // The listener is added after login and before any send; the queue hands each message
            // from Smack's listener thread to the test thread.
            recipient.addAsyncStanzaListener({ received.add(it as Message) }, { it is Message })
            transaction {
                // The serviceName matches the server's domain; enabled stays unset here, since
                // test() sends anyway while sendVerification below needs it.
                XdRoots.jabberSettings.apply { host = "localhost"; this.port = port; serviceName = "localhost"; login = "hub"; password = "secret" }
            }
            transaction { XdRoots.jabberSettings.test("admin@localhost") }
            // poll waits up to 10 s and returns null if nothing arrived, which fails
            // assertNotNull.
            val message = assertNotNull(received.poll(10, TimeUnit.SECONDS))
            // The bare JID drops the resource, leaving the hub account's address.
            assertEquals("hub@localhost", message.from.asBareJid().toString())
            assertTrue(message.body.contains("Jabber notifications work"), message.body)

            // a Jabber contact's verification link goes the same way, only while the settings are enabled
            val contact = transaction { XdJabberContact.new(XdUser.new("jabberer"), "admin@localhost") }
            val refused = assertFailsWith<NotificationException> { transaction { contact.sendVerification() } }
            assertEquals("Jabber notifications are disabled", refused.message)
            transaction { XdRoots.jabberSettings.enabled = true }
            transaction { contact.sendVerification() }
            val verification = assertNotNull(received.poll(10, TimeUnit.SECONDS)).body
            // The code stored on the contact must appear in the delivered body.
            val code = transaction { contact.verificationCode!! }
            assertTrue(code in verification, verification)
            // verify finds the contact by its code, and the next transaction sees the contact
            // marked verified.
            transaction { assertEquals(contact, XdContact.verify(code)) }
            transaction { assertTrue(contact.verified) }
        } finally {
            recipient.disconnect()
            server.stop()
            // Properties that were unset before are cleared rather than set to null.
            previous.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
            keyStore.parentFile.deleteRecursively()
        }
    }
}
