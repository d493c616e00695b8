/*
 * Separates contacts that a profile shares with user details by running two units, one for email
 * and one for jabber contacts. Each unit pairs a query for contacts that profiles point to and
 * that also have details with an action run on each contact. The action passes a change object to
 * the current transient session. That change works on the persistent transaction: it creates a
 * fresh contact, copies the user link, the value and the verified flag by their database names,
 * then points the profile at the copy.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import com.jetbrains.teamsys.dnq.database.TransientSessionImpl
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getDBName

/**
 * Gives each profile its own copies of the email and jabber contacts it shares with user details.
 */
class SeparateProfileContacts : MigrationImpl() {
    override fun apply() {
        // Each message takes the processed count and the elapsed milliseconds.
        doUnit("Separated %d profile email contact(s) in %dms", EmailContactsQuery, MigrateEmailContact)
        doUnit("Separated %d profile jabber contact(s) in %dms", JabberContactsQuery, MigrateJabberContact)
    }

    object EmailContactsQuery: () -> XdQuery<XdEmailContact> {
        /**
         * mapDistinct lists each contact once even if several profiles point to it, and the
         * details filter keeps only contacts that are still shared.
         */
        override fun invoke(): XdQuery<XdEmailContact> = XdProfile.all()
                .mapDistinct(XdProfile::email)
                .query(XdEmailContact::details ne null)
    }

    // Creates a new persistent email contact from the given one and links it to the user's profile
    private class CopyEmailContact(val contact: XdEmailContact) : () -> Boolean {
        override fun invoke(): Boolean {
            val session = DnqUtils.getCurrentPersistentSession() as PersistentStoreTransaction
            val emailCopy = session.newEntity(XdEmailContact.entityType).also {
                // The copy lives in the persistent transaction, so it links to the persistent side
                // of the user rather than the transient wrapper.
                it.setLink(XdEmailContact::user.getDBName(), (contact.user.entity as TransientEntity).persistentEntity)
                it.setProperty(XdEmailContact::email.getDBName(), contact.email)
                // No details link is set, so the copy belongs to the profile alone.
                it.setProperty(XdEmailContact::verified.getDBName(), contact.verified)
            }
            // The profile is reached through the contact's user, and the result of setLink becomes
            // the change's Boolean result.
            return (contact.user.profile.entity as TransientEntity).persistentEntity.setLink(XdProfile::email.getDBName(), emailCopy)
        }

    }

    /**
     * Copies through a change in the transient session rather than editing entities directly.
     */
    val MigrateEmailContact: (XdEmailContact) -> Unit = { emailContact ->
        val session = DnqUtils.getCurrentTransientSession() as TransientSessionImpl
        session.addChangeAndRun(CopyEmailContact(emailContact))
    }

    object JabberContactsQuery: () -> XdQuery<XdJabberContact> {
        /**
         * Same selection as the email query, for the jabber link.
         */
        override fun invoke(): XdQuery<XdJabberContact> = XdProfile.all()
                .mapDistinct(XdProfile::jabber)
                .query(XdJabberContact::details ne null)
    }

    // Creates a new persistent jabber contact from the given one and links it to the user's profile
    private class CopyJabberContact(val contact: XdJabberContact) : () -> Boolean {
        override fun invoke(): Boolean {
            val session = DnqUtils.getCurrentPersistentSession() as PersistentStoreTransaction
            val jabberCopy = session.newEntity(XdJabberContact.entityType).also {
                it.setLink(XdJabberContact::user.getDBName(), (contact.user.entity as TransientEntity).persistentEntity)
                it.setProperty(XdJabberContact::jabber.getDBName(), contact.jabber)
                it.setProperty(XdJabberContact::verified.getDBName(), contact.verified)
            }
            // Mirrors the email case, relinking the profile's jabber to the copy.
            return (contact.user.profile.entity as TransientEntity).persistentEntity.setLink(XdProfile::jabber.getDBName(), jabberCopy)
        }

    }

    val MigrateJabberContact: (XdJabberContact) -> Unit = { jabberContact ->
        val session = DnqUtils.getCurrentTransientSession() as TransientSessionImpl
        session.addChangeAndRun(CopyJabberContact(jabberContact))
    }
}
