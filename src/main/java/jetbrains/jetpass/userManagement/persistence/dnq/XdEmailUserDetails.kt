/*
 * Stores user details keyed by an email contact with a password, and at flush time rejects records
 * with no email or with an email already held by another such record. The companion's new
 * initializes the entity with the auth module and email, then sets the given password or a random
 * one. findUserDetails builds a query on the email contact's address. onContactBeforeFlush uses
 * that query, excluding this record's own uuid, to detect duplicates.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.userManagement.persistence.UserAlreadyExistsException
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.throwUserConstraintValidationException
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.not
import kotlinx.dnq.query.query
import org.apache.commons.lang.RandomStringUtils
import java.security.SecureRandom

class XdEmailUserDetails(entity: Entity) : XdPasswordUserDetails(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdEmailUserDetails>("JPEmailPasswordUserDetails") {
        /**
         * A null plainPassword (the default) leads to a 16-character alphanumeric password drawn
         * from SecureRandom, so a new record always gets some password.
         */
        fun new(email: EmailContact?, authModule: XdAuthModule?, plainPassword: String? = null): XdEmailUserDetails = new {
            init(authModule, email, false)

            if (plainPassword != null) {
                setPlainPassword(plainPassword)
            } else {
                // no password given: generate a random alphanumeric one
                setPlainPassword(RandomStringUtils.random(16, 0, 0, true, true, null, SecureRandom()))
            }
        }

        fun findUserDetails(email: String): XdQuery<XdEmailUserDetails> {
            // Returns a lazy query rather than a result, so callers can narrow it further, as
            // onContactBeforeFlush does with firstOrNull.
            return XdEmailUserDetails.query(XdEmailUserDetails::email matches (XdEmailContact::email eq email))
        }
    }

    override fun beforeFlush() {
        super.beforeFlush()

        // Copying the property into a local lets the null check smart-cast it for the isRemoved
        // access.
        val email = email
        if (email == null || email.isRemoved) {
            throwUserConstraintValidationException("Email is required")
        }
    }

    override fun onContactBeforeFlush(contact: XdContact) {
        super.onContactBeforeFlush(contact)

        val email = email
        // The duplicate lookup runs only when the contact being flushed is this record's own
        // email, not for other contacts.
        if (email != null && contact == email) {
            // another user details object already owns this email
            val existingDetails = findUserDetails(email.email).firstOrNull(
                not(XdEmailUserDetails::uuid eq uuid)
            )

            if (existingDetails != null) {
                throw UserAlreadyExistsException(email.email)
            }
        }
    }
}
