/*
 * Persistent base entity for a user's details under one auth module: it hangs under an XdUser
 * parent and links to that module, an optional email contact and last-access data. init must run
 * on a new entity, since it assigns the UUID, the module, a fresh random secret and, if given, an
 * email contact. createOrUpdateEmailContact and updateJabber apply partial edits where a null
 * value leaves the contact unchanged and an empty string removes or clears it. destructor and
 * onContactBeforeFlush keep these contacts in step with the user's profile contacts.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.accessLog.AccessLogSaver
import jetbrains.jetpass.userManagement.accessLog.UserDetailsAccessSaveAction
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import org.apache.commons.lang.RandomStringUtils
import org.joda.time.DateTime
import java.security.SecureRandom

/**
 * Resolved from the Spring context through a delegate; access() passes each login to it.
 */
internal val accessLogSaver: AccessLogSaver by SpringUtils.bean()

abstract class XdBaseUserDetails(entity: Entity) : XdUUIDObject(entity) {
    var user: XdUser by xdParent(XdUser::details)
    // Deleting the linked module cascades to these details.
    var authSetting: XdAuthModule by xdLink1(XdAuthModule, onTargetDelete = OnDeletePolicy.CASCADE)
    // Deleting the email contact only clears this link.
    var email: XdEmailContact? by xdLink0_1(XdEmailContact, onDelete = OnDeletePolicy.CLEAR)

    // Jabber is not stored here; subclasses that support it override this property
    open var jabber: XdJabberContact?
        set(value) {}
        get() { return null }

    // Filled by init through resetSecret and combined in generateSecret.
    var secret: String by xdRequiredStringProp()

    var lastAccessTime: DateTime? by xdDateTimeProp()
    var lastAccessAddress: String? by xdStringProp()
    var lastAccessUserAgent: String? by xdStringProp()

    open val avatar: XdAvatar?
        get() = null

    fun init(module: XdAuthModule?, emailContact: EmailContact?, verified: Boolean) {
        initUUID()

        module?.let { authSetting = it }
        resetSecret()

        emailContact?.let {
            email = createEmailContact(it.email, verified)
        }
    }

    override fun destructor() {
        // A profile email that is the same entity is kept and only unlinked from these details;
        // any other email contact is deleted with them.
        if (user.profile.email != email) {
            email?.delete()
        } else {
            email?.details = null
        }

        super.destructor()
    }

    // Joins this entity's UUID, its secret and the public-settings UUID, so calling resetSecret
    // changes the result.
    open fun generateSecret() = uuid + secret + XdPublicSettings.instance.uuid

    fun resetSecret() {
        // Draws 42 letters or digits with SecureRandom; start and end of 0 mean the whole
        // character range.
        secret = RandomStringUtils.random(42, 0, 0, true, true, null, SecureRandom())
    }

    fun createOrUpdateEmailContact(newEmail: String?, verified: Boolean?) {
        val emailContact = email

        // A null newEmail or the current address changes nothing. For example, with contact "a@x"
        // and newEmail "", the contact is deleted, email becomes null, and the verified flag is
        // then skipped.
        if (newEmail != null && emailContact?.email != newEmail) {
            if (emailContact == null) {
                email = createEmailContact(newEmail, verified)
            } else if (newEmail.isEmpty()) {
                emailContact.delete()
                email = null
            } else {
                emailContact.email = newEmail
            }
        }

        // Uses the contact read before the change, so a contact created just above is not touched
        // here (its flag is set inside createEmailContact), nor one deleted just above.
        if (emailContact != null && email == emailContact && verified != null) {
            emailContact.verified = verified
        }
    }

    // A null or empty address yields null, so no contact is created.
    private fun createEmailContact(email: String?, verified: Boolean?) = if (email.isNullOrEmpty()) null else XdEmailContact.new {
        this.email = email
        details = this@XdBaseUserDetails
        verified?.let { this.verified = it }
    }

    fun access(data: LoginContext) {
        accessLogSaver.saveAccess(UserDetailsAccessSaveAction(this, data))
    }

    fun updateJabber(newJabber: String?, isVerified: Boolean?) {
        val oldJabber = jabber

        // Acts only for a non-null newJabber that differs from the current one or has no current
        // contact; an empty value with no current contact does nothing.
        if (newJabber != null && (oldJabber?.let { it.jabber != newJabber } ?: true)) {
            if (oldJabber == null && newJabber.isNotEmpty()) {
                val jabber = XdJabberContact.new(user, newJabber)
                jabber.details = this

                this.jabber = jabber
            } else if (oldJabber != null && newJabber.isEmpty()) {
                jabber = null
            } else if (oldJabber != null && newJabber.isNotEmpty()) {
                oldJabber.jabber = newJabber
            }
        }

        // Reads jabber again, so the flag also reaches a contact created just above.
        isVerified?.let { jabber?.verified = it }
    }

    // A verified contact also marks the matching profile contact as verified
    open fun onContactBeforeFlush(contact: XdContact) {
        if (contact.verified) {
            val profile = user.profile

            if (contact is XdEmailContact) {
                // Only an unverified profile email with the same address is promoted.
                profile.email?.let { if (!it.verified && it.email == contact.email) it.verified = true }

            } else if (contact is XdJabberContact) {
                profile.jabber?.let { if (!it.verified && it.jabber == contact.jabber) it.verified = true }
            }
        }
    }

    companion object : XdUUIDObjectNaturalEntityType<XdBaseUserDetails>("JPBaseUserDetails")
}
