package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.userManagement.persistence.asFMService
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdRequiredStringProp

class XdJabberContact(entity: Entity) : XdContact(entity) {
    companion object : XdNaturalEntityType<XdJabberContact>("JPJabberContact", SpringStoreContainer) {
        fun new(user: XdUser?, jabber: String): XdJabberContact = new {
            init(user)
            // The address is set after init(user) and is stored trimmed.
            this.jabber = jabber
        }
    }

    // The address is trimmed before it is stored.
    var jabber: String by xdRequiredStringProp(trimmed = true)

    /**
     * An address "a@b" gives "a@b [not verified]" until it is verified.
     */
    override val presentation: String get() = "$jabber [${if (verified) "verified" else "not verified"}]"

    override fun beforeFlush() {
        // The base checks run first, before the similar-contact check below.
        super.beforeFlush()
        // Runs for an existing contact whose address changed, or a new contact not yet verified.
        if (!isNew && hasChanges(XdJabberContact::jabber) || isNew && !verified) {
            updateVerifiedIfSimilarIsVerified()
        }
    }

    override fun sendVerification() {
        // Sent under the root's host service, as the verification mail is.
        val service = XdRoots.rootService.hostService
        withVerificationURL {
            notificationService.verifyJabber(jabber, service.asFMService(), it)
        }
    }

    // Matches every Jabber contact with exactly this address, across all users.
    override val similarContacts: XdQuery<XdJabberContact> get() = query(XdJabberContact::jabber.eq(jabber))
}
