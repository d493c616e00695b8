/*
 * Stores a user's email address as a contact, trimmed and checked against a pattern. Before each
 * flush it can take verified status from contacts with the same address. sendVerification mails a
 * verification link through the notification service.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.pojo.api.authority.profile.EmailUtils
import jetbrains.jetpass.userManagement.persistence.asFMService
import jetbrains.jetpass.userManagement.persistence.asFMUser
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.simple.email
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdRequiredStringProp

class XdEmailContact(entity: Entity) : XdContact(entity) {
    companion object : XdNaturalEntityType<XdEmailContact>("JPEmailContact", SpringStoreContainer) {
        fun new(user: XdUser?, email: String) = new {
            init(user)
            this.email = email
        }
    }

    var email: String by xdRequiredStringProp(trimmed = true) {
        email(EmailUtils.EMAIL_PATTERN)
    }

    val userName: String? get() = EmailUtils.getUsernameFromEmail(email)

    override val presentation: String get() = "$email [${if (verified) "verified" else "not verified"}]"

    override fun beforeFlush() {
        super.beforeFlush()
        // && binds tighter than ||, so this runs when an existing contact's email changed, or when
        // a new contact is not yet verified.
        if (!isNew && hasChanges(XdEmailContact::email) || isNew && !verified) {
            updateVerifiedIfSimilarIsVerified()
        }
    }

    override fun sendVerification() {
        // The root service's host service is passed as the service in the verification mail.
        val service = XdRoots.rootService.hostService
        withVerificationURL {
            notificationService.verifyEmail(user.asFMUser(email), service.asFMService(), it)
        }
    }

    /**
     * Matches on exact email equality, so the query also returns this contact itself.
     */
    override val similarContacts: XdQuery<XdEmailContact> get() = query(XdEmailContact::email.eq(email))
}
