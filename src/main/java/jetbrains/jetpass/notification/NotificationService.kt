/*
 * Builds notifications from FreeMarker templates and delivers them by mail or XMPP. Each sending
 * method first reads the server settings in a read-only store transaction and copies them into a
 * small SmtpServer or JabberServer value. Only after that does it render and connect, so no
 * network call runs inside the transaction. Regular notifications need the settings to be enabled,
 * while the test methods skip that check. Disabled settings, a missing host or sender, and
 * messaging failures are thrown as NotificationException.
 */
package jetbrains.jetpass.notification

import java.util.Properties

import jakarta.mail.Message
import jakarta.mail.MessagingException
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage

import jetbrains.jetpass.api.settings.SMTPSettings
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots

import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.joda.time.DateTime
import org.jxmpp.jid.impl.JidCreate
import org.springframework.stereotype.Component

/**
 * Writes the notifications from the templates and sends them: mail through the SMTP server of the
 * SMTP settings, Jabber messages through the XMPP server of the Jabber settings. A failure to
 * send is thrown as NotificationException.
 */
@Component("notificationService")
class NotificationService {
    /**
     * One renderer per service, so loaded templates are reused across notifications until its
     * cache is cleared.
     */
    val freemarkerRenderer = FreemarkerRenderer()

    fun registration(user: FMUser, service: FMService, verificationUrl: String) {
        mail(user, "Welcome to ${service.name}", "registration.ftlh",
                mapOf("user" to user, "service" to service, "verificationUrl" to verificationUrl))
    }

    fun invite(inviterName: String, user: FMUser, service: FMService, inviteUrl: String) {
        mail(user, "$inviterName invites you to ${service.name}", "invite.ftlh",
                mapOf("inviterName" to inviterName, "user" to user, "service" to service, "inviteUrl" to inviteUrl))
    }

    fun verifyEmail(user: FMUser, service: FMService, verificationUrl: String) {
        mail(user, "Verify your email address in ${service.name}", "verifyEmail.ftlh",
                mapOf("user" to user, "service" to service, "verificationUrl" to verificationUrl))
    }

    /**
     * A null expiresAt stays null in the model. Otherwise it is formatted as text in the zone the
     * DateTime carries.
     */
    fun restorePassword(user: FMUser, service: FMService, expiresAt: DateTime?, restoreUrl: String) {
        mail(user, "Reset your password in ${service.name}", "restorePassword.ftlh",
                mapOf("user" to user, "service" to service, "expiresAt" to expiresAt?.toString("yyyy-MM-dd HH:mm z"),
                        "restoreUrl" to restoreUrl))
    }

    /**
     * The caller's HTML goes into message.ftlh as htmlText, and a null unsubscribeURL is passed on
     * as null.
     */
    fun sendEmail(user: FMUser, subject: String, htmlText: String, unsubscribeURL: String?) {
        mail(user, subject, "message.ftlh", mapOf("htmlText" to htmlText, "unsubscribeURL" to unsubscribeURL))
    }

    /** Sends a test mail to the address, also while the SMTP settings are disabled. */
    fun testEmail(email: String, service: FMService) {
        // The recipient name is null, so the To header carries only the address.
        send(smtpServer(requireEnabled = false), email, null, "Test email from ${service.name}",
                freemarkerRenderer.render("testEmail.ftlh", mapOf("service" to service)))
    }

    /** Sends a test message to the Jabber ID, also while the Jabber settings are disabled. */
    fun testJabber(jabber: String) {
        sendJabber(jabberServer(requireEnabled = false), jabber, "This is a test message. Jabber notifications work.")
    }

    fun verifyJabber(jabber: String, service: FMService, verificationUrl: String) {
        // Unlike testJabber, this needs the Jabber settings to be enabled.
        sendJabber(jabberServer(requireEnabled = true), jabber,
                "Verify your Jabber address in ${service.name}: $verificationUrl")
    }

    private fun sendJabber(server: JabberServer, jabber: String, body: String) {
        // A missing host fails before any connection is attempted.
        val host = server.host ?: throw NotificationException("The Jabber server is not set")
        try {
            // The XMPP domain is the stored service name, or the host when that name is null or
            // empty. Port, login and password are used as stored.
            val configuration = XMPPTCPConnectionConfiguration.builder()
                    .setHost(host)
                    .setPort(server.port)
                    .setXmppDomain(server.serviceName?.takeIf { it.isNotEmpty() } ?: host)
                    .setUsernameAndPassword(server.login, server.password)
                    .build()
            val connection = XMPPTCPConnection(configuration)
            try {
                // connect returns the connection, so login runs on it once the socket is up.
                connection.connect().login()
                connection.sendStanza(connection.stanzaFactory.buildMessageStanza()
                        .to(JidCreate.from(jabber))
                        .setBody(body)
                        .build())
            } finally {
                // Runs whether or not login or sending failed, so the connection is closed on
                // every path.
                connection.disconnect()
            }
        } catch (e: Exception) {
            // Any failure, from building the JID to the server's reply, is wrapped with the
            // original kept as the cause.
            throw NotificationException("Can't send a Jabber message to $jabber: ${e.message}", e)
        }
    }

    /**
     * Plain copies of the settings, so their values can be read after the read transaction has
     * ended.
     */
    private class SmtpServer(val host: String?, val port: Int, val protocol: String, val from: String?,
                             val login: String?, val password: String?)

    private class JabberServer(val host: String?, val port: Int, val serviceName: String?,
                               val login: String?, val password: String?)

    /**
     * Read-only transaction. Inside a session of this thread it joins that session instead of
     * opening one.
     */
    private fun smtpServer(requireEnabled: Boolean): SmtpServer = legacyTransactional(true) {
        val settings = XdRoots.smtpSettings
        /**
         * Checked before anything is copied, so a disabled setting throws out of
         * legacyTransactional and nothing is sent.
         */
        if (requireEnabled && !settings.enabled) {
            throw NotificationException("Email notifications are disabled")
        }
        SmtpServer(settings.host, settings.port, settings.protocol, settings.from, settings.login, settings.password)
    }

    private fun jabberServer(requireEnabled: Boolean): JabberServer = legacyTransactional(true) {
        val settings = XdRoots.jabberSettings
        if (requireEnabled && !settings.enabled) {
            throw NotificationException("Jabber notifications are disabled")
        }
        JabberServer(settings.host, settings.port, settings.serviceName, settings.login, settings.password)
    }

    /**
     * Regular mail always needs enabled settings, and the recipient's visible name goes into the
     * To header.
     */
    private fun mail(user: FMUser, subject: String, templateName: String, model: Map<String, Any?>) {
        send(smtpServer(requireEnabled = true), user.email, user.visibleName, subject,
                freemarkerRenderer.render(templateName, model))
    }

    private fun send(server: SmtpServer, toEmail: String, toName: String?, subject: String, html: String) {
        val host = server.host ?: throw NotificationException("The SMTP server is not set")
        val from = server.from ?: throw NotificationException("The sender address is not set")
        // The stored protocol matches ignoring case, so "SMTPS" gives SMTPS; any unknown value
        // falls back to plain SMTP.
        val protocol = SMTPSettings.Protocol.fromName(server.protocol) ?: SMTPSettings.Protocol.SMTP
        // starttls is smtp that must switch to TLS; smtps is TLS from the start
        val transportName = if (protocol == SMTPSettings.Protocol.SMTPS) "smtps" else "smtp"
        val properties = Properties().apply {
            put("mail.$transportName.host", host)
            put("mail.$transportName.port", server.port.toString())
            // Authentication is turned on exactly when a login is stored, whatever its value.
            put("mail.$transportName.auth", (server.login != null).toString())
            // Both timeouts are 30000 ms, so an unresponsive server fails the send after 30
            // seconds instead of blocking.
            put("mail.$transportName.connectiontimeout", "30000")
            put("mail.$transportName.timeout", "30000")
            // STARTTLS uses the smtp keys and makes the upgrade mandatory, so a server without
            // STARTTLS fails the send rather than sending in clear.
            if (protocol == SMTPSettings.Protocol.STARTTLS) {
                put("mail.smtp.starttls.enable", "true")
                put("mail.smtp.starttls.required", "true")
            }
        }
        try {
            // getInstance builds a new session from these properties each time, not the shared
            // default one.
            val session = Session.getInstance(properties)
            val message = MimeMessage(session).apply {
                setFrom(InternetAddress(from))
                // The display name is encoded as UTF-8, so non-ASCII names survive in the header.
                setRecipient(Message.RecipientType.TO, InternetAddress(toEmail, toName, "UTF-8"))
                setSubject(subject, "UTF-8")
                // The body is sent as a single text/html part in UTF-8.
                setText(html, "UTF-8", "html")
            }
            // use closes the transport after sending, also when connect or send throws.
            session.getTransport(transportName).use { transport ->
                transport.connect(host, server.port, server.login, server.password)
                // Recipients are taken from the message, which here holds the single To address.
                transport.sendMessage(message, message.allRecipients)
            }
        } catch (e: MessagingException) {
            // Only MessagingException is wrapped, with the original kept as the cause.
            throw NotificationException("Can't send an email to $toEmail: ${e.message}", e)
        }
    }
}
