/*
 * Persists the application's single SMTP configuration and routes test and outgoing mail through a
 * shared notification service. Host, port and sender address are required only while sending is
 * enabled. When enabled is changed to true, beforeFlush also checks these fields and throws
 * NullPropertyException with the property's database name. reset restores the defaults: disabled,
 * port 25, the SMTP protocol, and every other field cleared.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.exceptions.NullPropertyException
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.settings.SMTPSettings
import jetbrains.jetpass.userManagement.persistence.asFMService
import jetbrains.jetpass.userManagement.persistence.asFMUser
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.simple.requireIf
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.util.hasChanges
import jetbrains.jetpass.notification.NotificationService
import jetbrains.jetpass.spring.bean

/**
 * Looked up through the bean delegate and shared by test and send.
 */
internal val notificationService by bean<NotificationService>()

@Suppress("UNUSED")
class XdSMTPSettings(entity: Entity) : XdSettings(entity, TYPE) {
    // As a singleton settings type, its one instance is created with a UUID and reset when the
    // entity type initialises.
    companion object : XdSingletonSettingsEntityType<XdSMTPSettings>("ApplicationSMTPSettings") {
        override val TYPE: String = "smtp"
    }

    var enabled by xdBooleanProp()
    var host by xdStringProp {
        requireIf { enabled }
    }
    var port by xdIntProp {
        requireIf { enabled }
    }

    var protocol by xdRequiredStringProp { smtpProtocol() }
    var from by xdStringProp {
        personalEmail()
        requireIf { enabled }
    }

    var login by xdStringProp()
    var password by xdStringProp()
    // Deleting these settings clears the link, while deleting the linked key store fails with a
    // message naming "SMTP settings".
    var key by xdLink0_1(XdKeyStore, onDelete = OnDeletePolicy.CLEAR,
        onTargetDelete = OnDeletePolicy.FAIL_PER_TYPE { _, _ ->
            "SMTP settings"
        })

    override fun beforeFlush() {
        super.beforeFlush()
        // The check runs only when enabled was changed in this transaction and ends up true; edits
        // to other fields while already enabled skip it.
        if (hasChanges(XdSMTPSettings::enabled) && enabled) {
            if (host == null) {
                throw NullPropertyException(entity as TransientEntity, XdSMTPSettings::host.getDBName(XdSMTPSettings::class.entityType))
            }
            // A port of 0 counts as unset
            if (port == 0) {
                throw NullPropertyException(entity as TransientEntity, XdSMTPSettings::port.getDBName(XdSMTPSettings::class.entityType))
            }
            if (from == null) {
                throw NullPropertyException(entity as TransientEntity, XdSMTPSettings::from.getDBName(XdSMTPSettings::class.entityType))
            }
        }
    }

    // The root service's host service is converted and passed as the service context for the test
    // message.
    fun test(email: String) {
        notificationService.testEmail(email, XdRoots.rootService.hostService.asFMService())
    }

    // The given address is used instead of any address stored on the user, and unsubscribeURL may
    // be null.
    fun send(to: XdUser, email: String, subject: String, htmlText: String, unsubscribeURL: String?) {
        val fmUser = to.asFMUser(email)
        notificationService.sendEmail(fmUser, subject, htmlText, unsubscribeURL)
    }

    override fun reset() {
        enabled = false
        host = null
        port = 25
        protocol = SMTPSettings.Protocol.SMTP.getName()
        from = null
        login = null
        password = null
        key = null
    }
}
