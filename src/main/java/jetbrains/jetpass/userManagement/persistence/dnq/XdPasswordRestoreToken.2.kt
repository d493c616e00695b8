package jetbrains.jetpass.userManagement.persistence.dnq

import java.net.URI
import java.security.SecureRandom

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.pojo.api.authority.profile.EmailContactImpl
import jetbrains.jetpass.userManagement.persistence.PasswordRestoreException
import jetbrains.jetpass.userManagement.persistence.asFMService
import jetbrains.jetpass.userManagement.persistence.asFMUser

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.first
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.iterator
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.none
import kotlinx.dnq.query.query

import org.apache.commons.lang.RandomStringUtils
import org.joda.time.DateTime
import org.joda.time.Period

// password restore request of a user, optionally bound to the user details whose password is reset
class XdPasswordRestoreToken(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdPasswordRestoreToken>("PasswordRestoreToken", SpringStoreContainer) {
        fun createToken(user: XdUser, userDetails: XdBaseUserDetails?, email: String?, expiresAt: DateTime?, verifyEmail: Boolean = true): XdPasswordRestoreToken {
            return XdPasswordRestoreToken.new {
                // Runs inside new, so the check fires only after the entity has been started;
                // either details or a non-empty email must be present.
                if (userDetails == null && (email == null || email.isEmpty())) {
                    throw IllegalArgumentException("Email and UserDetails can't be both empty")
                }

                this.user = user
                this.details = userDetails
                this.email = email
                // 64 alphanumeric characters from a secure random source
                this.code = RandomStringUtils.random(64, 0, 0, true, true, null, SecureRandom())
                this.expiresAt = expiresAt
                this.verifyEmail = verifyEmail
            }
        }

        fun createToken(email: String): XdPasswordRestoreToken {
            val contacts = XdEmailContact.query(XdEmailContact::email eq email)
            // Unknown email fails before any token is created.
            if (contacts.none()) throw PasswordRestoreException.emailNotFound()
            val details = contacts.mapDistinct(XdEmailContact::details)
            // Prefers password-based details so an existing password is reset rather than a new
            // email login being created; otherwise takes any details.
            val detail = details.asSequence().filterIsInstance<XdPasswordUserDetails>().firstOrNull()
                    ?: details.firstOrNull()
            // Falls back to the first contact's user when no contact has details, so a token can
            // exist without details, bound only to the email.
            val user = detail?.user ?: contacts.first().user
            // The token stays valid for 3 hours from now, e.g. created at 10:00, rejected after
            // 13:00.
            val expiresAt = DateTime().plus(Period.hours(3))
            return createToken(user, detail, email, expiresAt)
        }

        fun findToken(passwordRestoreCode: String): XdPasswordRestoreToken {
            val token = XdPasswordRestoreToken.query(XdPasswordRestoreToken::code eq passwordRestoreCode).firstOrNull()
            if (token != null) {
                val expiresAt = token.expiresAt
                // A null expiry never expires. An expired token is deleted before throwing, so a
                // second attempt reports an invalid code instead.
                if (expiresAt != null && expiresAt < DateTime.now()) {
                    token.delete()
                    throw PasswordRestoreException.expired()
                }
                return token
            }

            throw PasswordRestoreException.invalidCode()
        }
    }

    var user: XdUser by xdParent(XdUser::passwordRestoreToken)

    var details by xdLink0_1(XdBaseUserDetails, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)
    var code by xdRequiredStringProp()
    var email by xdStringProp()
    var expiresAt by xdDateTimeProp()
    var verifyEmail by xdBooleanProp()

    fun restorePassword(newPassword: String): XdBaseUserDetails {
        val passwordDetails = when (details) {
            is XdPasswordUserDetails -> {
                val pwDetails = details as XdPasswordUserDetails
                // Rejects reusing the current password only when a change is required; a voluntary
                // reset may keep the same password.
                if (pwDetails.passwordChangeRequired && pwDetails.matches(newPassword)) {
                    throw PasswordRestoreException.passwordNotChanged()
                }
                pwDetails
            }
            else -> {
                // Without password details, creates email-based details from the token's email and
                // attaches them to the user.
                XdEmailUserDetails.new(EmailContactImpl(email), coreAuthModuleHolder.coreAuthModule)
                        .also { user.details.add(it) }
            }
        }
        // Sets the password on the existing password details or on the newly created email
        // details; restorePassword never returns null details.
        passwordDetails.plainPassword = newPassword

        // mark the user's contacts with this email as verified
        if (verifyEmail) {
            // Only contacts of this token's user with exactly this email are marked verified.
            for (emailContact in XdEmailContact.query((XdEmailContact::user eq user) and (XdEmailContact::email eq email))) {
                emailContact.verified = true
            }
        }

        // Deleting the token after a successful restore makes the code single-use.
        delete()
        return passwordDetails
    }

    fun sendCode(email: String, service: XdService, restoreURI: URI) {
        notificationService.restorePassword(user.asFMUser(email), service.asFMService(), expiresAt, restoreURI.toASCIIString())
    }

}
