package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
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
            this.jabber = jabber
        }
    }

    // The address is trimmed before it is stored.
    var jabber: String by xdRequiredStringProp(trimmed = true)

    override val presentation: String get() = "$jabber [${if (verified) "verified" else "not verified"}]"

    override fun beforeFlush() {
        super.beforeFlush()
        // Runs for an existing contact whose address changed, or a new contact not yet verified.
        if (!isNew && hasChanges(XdJabberContact::jabber) || isNew && !verified) {
            updateVerifiedIfSimilarIsVerified()
        }
    }

    override fun sendVerification() {
        // The notification service has no verification message for Jabber addresses.
        throw UnsupportedOperationException("Verification of Jabber contacts is not supported")
    }

    // Matches every Jabber contact with exactly this address, across all users.
    override val similarContacts: XdQuery<XdJabberContact> get() = query(XdJabberContact::jabber.eq(jabber))
}
