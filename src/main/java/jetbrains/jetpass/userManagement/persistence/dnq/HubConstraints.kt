/*
 * Adds string-property constraints to the DSL's PropertyConstraintBuilder. Each extension builds
 * an anonymous PropertyConstraint and appends it to the builder's constraints list. Every
 * constraint pairs an isValid test with a detailed exception message that includes the property
 * name and value, and with a shorter display message taken from the caller. archiveType,
 * smtpProtocol and cron accept null and empty values, while login and personalEmail accept null
 * only. doesntThrow turns parse-or-throw checks into booleans for urlext and cron.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import com.jetbrains.teamsys.dnq.database.PropertyConstraint

import java.net.URI

import jetbrains.exodus.entitystore.constraints.url
import jetbrains.jetpass.api.settings.BackupSettings
import jetbrains.jetpass.api.settings.SMTPSettings
import jetbrains.jetpass.core.net.isValidURIs
import jetbrains.jetpass.core.net.isValidURLs
import jetbrains.jetpass.pojo.api.authority.profile.EmailUtils
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils

import kotlinx.dnq.simple.PropertyConstraintBuilder

import org.quartz.CronExpression

/**
 * Any Exception counts as failure; Errors are not caught and propagate.
 */
private fun doesntThrow(body: () -> Unit): Boolean {
    try {
        body()
        return true
    } catch (e: Exception) {
        return false
    }
}

fun PropertyConstraintBuilder<*, String>.urlext(message: String? = null) {
    // Also accepts LDAP URLs
    object : url() {
        /**
         * The standard url check runs first. A value is also accepted when it parses as an ldap: or
         * ldaps: URI without throwing.
         */
        override fun isValid(value: String?) = super.isValid(value) || doesntThrow { require(URI(value).scheme in setOf("ldap", "ldaps")) }
    }.let {
        // The url constraint keeps its own default message unless a message is given.
        if (message != null) it.message = message
        constraints.add(it)
    }
}

fun PropertyConstraintBuilder<*, String>.urls(message: String = "is not a valid URLs set") {
    constraints.add(object : PropertyConstraint<String>() {
        override fun isValid(value: String?) = isValidURLs(value)

        override fun getDisplayMessage(propertyName: String, propertyValue: String?) = message

        override fun getExceptionMessage(propertyName: String, propertyValue: String?) =
                "$propertyName should be valid urls set but was $propertyValue"
    })
}

fun PropertyConstraintBuilder<*, String>.uris(message: String = "is not a valid URIs set") {
    constraints.add(object : PropertyConstraint<String>() {
        override fun isValid(value: String?) = isValidURIs(value)

        override fun getDisplayMessage(propertyName: String, propertyValue: String?) = message

        override fun getExceptionMessage(propertyName: String, propertyValue: String?) =
                "$propertyName should be valid uris set but was $propertyValue"
    })
}

fun PropertyConstraintBuilder<*, String>.archiveType(message: String = "is not a valid Archive Type") {
    constraints.add(object : PropertyConstraint<String>() {
        override fun isValid(value: String?): Boolean =
                value == null || value.isEmpty() || BackupSettings.ArchiveType.fromName(value) != null

        override fun getExceptionMessage(propertyName: String, propertyValue: String?): String =
                "$propertyName should be valid Archive type [" + BackupSettings.ArchiveType.values().joinToString { it.name } + "] but was " + propertyValue

        override fun getDisplayMessage(propertyName: String, propertyValue: String?) = message
    })
}

fun PropertyConstraintBuilder<*, String>.login(message: String = "invalid login") {
    constraints.add(object : PropertyConstraint<String>() {
        override fun isValid(value: String?): Boolean {
            // Only null is exempt; an empty string still goes through LoginUtils.isValidLogin.
            return value == null || LoginUtils.isValidLogin(value)
        }

        override fun getExceptionMessage(propertyName: String, propertyValue: String?): String {
            // The value comes first in this message, and LoginUtils supplies the specific reason.
            return "$propertyValue is not valid $propertyName. Reason: ${LoginUtils.getErrorReason(propertyValue)}"
        }

        override fun getDisplayMessage(propertyName: String, propertyValue: String?) = message
    })
}

fun PropertyConstraintBuilder<*, String>.smtpProtocol(message: String = "is not a valid SMTP protocol") {
    constraints.add(object : PropertyConstraint<String>() {
        override fun isValid(value: String?): Boolean =
                value == null || value.isEmpty() || SMTPSettings.Protocol.fromName(value) != null

        override fun getExceptionMessage(propertyName: String, propertyValue: String?): String =
                "$propertyName should be valid SMTP protocol [" + SMTPSettings.Protocol.values().joinToString { it.getName() } + "] but was " + propertyValue

        override fun getDisplayMessage(propertyName: String, propertyValue: String?) = message
    })
}

fun PropertyConstraintBuilder<*, String>.cron(message: String = "is not a valid cron expression") {
    constraints.add(object : PropertyConstraint<String>() {
        override fun isValid(value: String?): Boolean =
                value == null || value.isEmpty() || doesntThrow { CronExpression(value) }

        override fun getExceptionMessage(propertyName: String, propertyValue: String?): String {
            // The value is parsed again only to capture the parser's error text; a valid value
            // yields an empty suffix.
            val errorMessage = try {
                CronExpression(propertyValue)
                ""
            } catch (e: Exception) {
                e.message
            }
            return "$propertyName should be valid cron expression but was $propertyValue: $errorMessage"
        }

        override fun getDisplayMessage(propertyName: String, propertyValue: String?) = message
    })
}

val PERSONAL_EMAIL_REGEX = Regex("""("(.*)"\s*<\s*(${EmailUtils.EMAIL_PATTERN.pattern})\s*>)|(${EmailUtils.EMAIL_PATTERN.pattern})""")

fun PropertyConstraintBuilder<*, String>.personalEmail(message: String = "is not a valid email") {
    constraints.add(object : PropertyConstraint<String>() {
        override fun isValid(value: String?): Boolean =
                value == null || PERSONAL_EMAIL_REGEX.matches(value)

        override fun getExceptionMessage(propertyName: String, propertyValue: String?): String =
                "$propertyName should be valid email but was $propertyValue"

        override fun getDisplayMessage(propertyName: String, propertyValue: String?) = message
    })
}
