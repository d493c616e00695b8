package jetbrains.jetpass.userManagement.persistence.dnq

import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.NullPropertyException
import jetbrains.jetpass.ModuleTest

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.first
import kotlinx.dnq.query.query

import org.junit.jupiter.api.Test

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class XdSMTPSettingsTest : ModuleTest() {

    /** An SMTP server on localhost that takes every mail and puts its envelope and text in [mails]. */
    private class SmtpServer : AutoCloseable {
        val socket = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        val mails = LinkedBlockingQueue<String>()

        init {
            thread(isDaemon = true) {
                while (!socket.isClosed) {
                    val connection = try { socket.accept() } catch (e: Exception) { break }
                    connection.use {
                        val input = it.getInputStream().bufferedReader()
                        val output = it.getOutputStream().bufferedWriter()
                        fun reply(line: String) = output.apply { write(line + "\r\n"); flush() }
                        val mail = StringBuilder()
                        reply("220 localhost")
                        while (true) {
                            val line = input.readLine() ?: break
                            mail.append(line).append('\n')
                            when (line.take(4).uppercase()) {
                                "DATA" -> {
                                    reply("354 go on")
                                    generateSequence { input.readLine() }.takeWhile { it != "." }.forEach { text -> mail.append(text).append('\n') }
                                    reply("250 ok")
                                }
                                "QUIT" -> { reply("221 bye"); break }
                                else -> reply("250 ok")
                            }
                        }
                        mails.add(mail.toString())
                    }
                }
            }
        }

        fun next() = assertNotNull(mails.poll(10, TimeUnit.SECONDS))

        override fun close() = socket.close()
    }

    @Test
    fun `enabling needs a host, a port and a personal sender address, and a valid protocol`() {
        for (unset in listOf<XdSMTPSettings.() -> Unit>({ host = null }, { port = 0 }, { from = null })) {
            assertFailsWith<NullPropertyException> {
                transaction {
                    XdRoots.smtpSettings.apply {
                        host = "localhost"
                        from = "hub@example.com"
                        unset()
                        enabled = true
                    }
                }
            }
        }
        assertFailsWith<ConstraintsValidationException> { transaction { XdRoots.smtpSettings.from = "not an address" } }
        assertFailsWith<ConstraintsValidationException> { transaction { XdRoots.smtpSettings.protocol = "pigeon" } }
    }

    @Test
    fun `a test mail and a user's mail go through the configured SMTP server`() {
        SmtpServer().use { server ->
            transaction {
                XdRoots.smtpSettings.apply {
                    host = "localhost"
                    port = server.socket.localPort
                    from = "hub@example.com"
                }
            }
            transaction { XdRoots.smtpSettings.test("admin@example.com") }
            val test = server.next()
            assertTrue(test.contains("RCPT TO:<admin@example.com>") && test.contains("Test email from"), test)

            transaction {
                XdRoots.smtpSettings.enabled = true
                XdUser.new("mailee")
            }
            transaction { XdRoots.smtpSettings.send(XdUser.query(XdUser::login eq "mailee").first(), "mailee@example.com", "Greetings", "<b>Hello there</b>", null) }
            val mail = server.next()
            assertTrue(mail.contains("MAIL FROM:<hub@example.com>") && mail.contains("RCPT TO:<mailee@example.com>"), mail)
            assertTrue(mail.contains("Subject: Greetings") && mail.contains("Hello there"), mail)
            assertEquals(0, server.mails.size)
        }
    }
}
