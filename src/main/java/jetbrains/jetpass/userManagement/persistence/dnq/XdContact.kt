/*
 * Defines a stored contact entity, saved as "JPContact", that belongs to one user, may link to
 * user details, and records whether it is verified. Verification starts with withVerificationURL:
 * it creates and saves a verification code if there is none, builds a verify URL from it and
 * passes that URL to a sender callback. The companion's verify later looks the code up. A contact
 * that is the profile's pending email becomes the profile's email and is deleted; any other
 * contact is marked verified. Before each flush, linked details set the contact's user.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.any
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp
import org.apache.commons.lang.RandomStringUtils
import java.security.SecureRandom
import jetbrains.jetpass.service.api.UrlDAO
import jetbrains.jetpass.spring.SpringUtils
import mu.KotlinLogging

private val urlDAO by SpringUtils.bean<UrlDAO>()

private val logger = KotlinLogging.logger {}

abstract class XdContact(entity: Entity) : XdEntity(entity) {
    var verified by xdBooleanProp()
    var verificationCode by xdStringProp()
    abstract val presentation: String
    var user by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)
    var details by xdLink0_1(XdBaseUserDetails, onDeletePolicy = OnDeletePolicy.CLEAR)

    abstract fun sendVerification()

    fun <T> withVerificationURL(send: (String) -> T): T {
        // The session is flushed again after send only when this call created the code, so changes
        // the callback makes are saved; an existing code means no flush here.
        val needFlush = verificationCode == null
        val code = emitVerificationCode()
        val url = urlDAO.getVerifyContactURL(code).toASCIIString()
        val result = send(url)
        if (needFlush) {
            DnqUtils.getCurrentTransientSession().flush()
        }
        return result
    }

    protected fun updateVerifiedIfSimilarIsVerified() {
        // Once true it stays true; otherwise it becomes true if any other verified contact of the
        // same user is in the subclass's similarContacts.
        verified = verified || similarContacts
                .query((XdContact::user eq user) and (XdContact::verified eq true))
                .exclude(this)
                .any()
    }

    protected abstract val similarContacts: XdQuery<XdContact>
    /**
     * A null user leaves the existing user link as it is.
     */
    protected fun init(user: XdUser?) {
        if (user != null) {
            this.user = user
        }
    }

    override fun beforeFlush() {
        super.beforeFlush()
        // When details are linked, the contact's user is overwritten with the details' user before
        // the details are notified.
        val details = details
        if (details != null) {
            this.user = details.user
            details.onContactBeforeFlush(this)
        }
    }

    override fun toString() = presentation

    private fun emitVerificationCode(): String {
        val currentCode = verificationCode
        return if (currentCode == null) {
            // The code is 64 ASCII letters and digits drawn with SecureRandom.
            val newVerificationCode = RandomStringUtils.random(64, 0, 0, true, true, null, SecureRandom())
            verificationCode = newVerificationCode
            // The code is flushed at once, so it is stored before any URL built from it is sent.
            DnqUtils.getCurrentTransientSession().flush()
            logger.debug { "Generated verification code for \"${user.login}\" <$presentation>" }
            newVerificationCode
        } else {
            currentCode
        }
    }

    companion object : XdNaturalEntityType<XdContact>("JPContact", SpringStoreContainer) {
        fun verify(code: String): XdContact? {
            // Only the first match is used, and an unknown code gives null.
            val foundContact = XdContact.query(XdContact::verificationCode eq code).firstOrNull()
            return if (foundContact != null) {
                val profile = foundContact.user.profile
                val contact = foundContact.let {
                    when (foundContact) {
                        // a pending email change: it becomes the profile's email
                        profile.unverifiedEmail -> {
                            // The cast requires the pending email contact to be an XdEmailContact;
                            // after its address moves to the profile it is deleted, and the
                            // profile's email contact is returned in its place.
                            profile.setEmailWithoutVerification(
                                (foundContact as XdEmailContact).email,
                                true
                            ); foundContact.delete(); profile.email!!
                        }
                        else -> {
                            // Clearing the code means the same code cannot be used to verify
                            // again.
                            foundContact.verified = true; foundContact.verificationCode = null; foundContact
                        }
                    }
                }
                logger.debug { "Verified contact \"${contact.user.login}\" <${contact.presentation}>" }
                contact
            } else {
                logger.debug { "Cannot find contact to verify for the given code" }
                null
            }
        }
    }
}
