/*
 * Repairs the back link from contacts to user details in two passes through doUnit. The first pass
 * selects password user details whose email or jabber contact has an empty details link, and sets
 * that link to the owning details. The second pass selects every contact whose details link is
 * still empty and deletes it. The property objects below wrap property references so the query
 * conditions can name these links.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import kotlin.reflect.KMutableProperty1
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdContact

/**
 * Links the email and jabber contacts of password user details back to the details, then deletes
 * the contacts that still belong to no user details.
 */
class AddLinkFromContactToDetails : MigrationImpl() {
    override fun apply() {
        doUnit("Linked contacts of %d user details in %dms", PasswordUserDetailsQuery, LinkContactsToDetails)
        // Runs after the linking, so only contacts that no details own are deleted.
        doUnit("Deleted %d contact(s) without user details in %dms", ContactQuery, DeleteContact)
    }
}

// Password user details whose email or jabber contact has no back link to the details
internal object PasswordUserDetailsQuery : () -> XdQuery<XdPasswordUserDetails> {
    /**
     * The null casts give eq the nullable details type. A details record matches when either of
     * its two contacts is unlinked.
     */
    override operator fun invoke(): XdQuery<XdPasswordUserDetails> =
        XdPasswordUserDetails.query(
            (PasswordUserDetailsEmail matches
                    (EmailContactDetails eq (null as XdBaseUserDetails?))) or
            (PasswordUserDetailsJabber matches
                    (JabberContactDetails eq (null as XdBaseUserDetails?)))
        )
}

internal object PasswordUserDetailsEmail : KMutableProperty1<XdPasswordUserDetails, XdEmailContact?> by XdPasswordUserDetails::email

internal object EmailContactDetails : KMutableProperty1<XdEmailContact, XdBaseUserDetails?> by XdEmailContact::details

internal object PasswordUserDetailsJabber : KMutableProperty1<XdPasswordUserDetails, XdJabberContact?> by XdPasswordUserDetails::jabber

internal object JabberContactDetails : KMutableProperty1<XdJabberContact, XdBaseUserDetails?> by XdJabberContact::details

/**
 * A contact is linked only while its link is empty, so a contact already owned by other details
 * keeps that owner. A missing email or jabber contact is skipped.
 */
internal object LinkContactsToDetails : (XdPasswordUserDetails) -> Unit {
    override operator fun invoke(details: XdPasswordUserDetails) {
        details.email?.let { contact ->
            if (contact.details == null) {
                contact.details = details
            }
        }
        details.jabber?.let { contact ->
            if (contact.details == null) {
                contact.details = details
            }
        }
    }
}

/**
 * Matches contacts of every kind, not only those reached from password details, as long as their
 * details link is empty.
 */
internal object ContactQuery : () -> XdQuery<XdContact> {
    override operator fun invoke(): XdQuery<XdContact> =
        XdContact.query(
            ContactDetails eq (null as XdBaseUserDetails?)
        )
}

internal object ContactDetails : KMutableProperty1<XdContact, XdBaseUserDetails?> by XdContact::details

internal object DeleteContact : (XdContact) -> Unit {
    override operator fun invoke(contact: XdContact) {
        contact.delete()
    }
}
