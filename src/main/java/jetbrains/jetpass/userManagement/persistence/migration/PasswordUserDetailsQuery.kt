package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query

// Password user details whose email or jabber contact has no back link to the details
internal object PasswordUserDetailsQuery : () -> XdQuery<XdPasswordUserDetails> {
    /**
     * The typed null picks the nullable link overload; details qualify when either contact lacks
     * its back link.
     */
    override operator fun invoke(): XdQuery<XdPasswordUserDetails> =
        XdPasswordUserDetails.query(
            (PasswordUserDetailsEmail matches
                    (EmailContactDetails eq (null as XdBaseUserDetails?))) or
            (PasswordUserDetailsJabber matches
                    (JabberContactDetails eq (null as XdBaseUserDetails?)))
        )
}
