/*
 * Selects password user details with a null salt and hands them to doUnit with an action that
 * stores a random 42-character alphanumeric salt in each.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import org.apache.commons.lang.RandomStringUtils

/**
 * Gives every password user details without a salt a random one.
 */
class AddSaltToJPPasswords : MigrationImpl() {
    override fun apply() {
        doUnit("Added salt to %d user details in %dms", AddSaltToJPPasswordsQuery, AddSaltToJPPasswordsSetSalt)
    }
}

object AddSaltToJPPasswordsQuery : () -> XdQuery<XdPasswordUserDetails> by {
    XdPasswordUserDetails.query(XdPasswordUserDetails::salt eq null)
}

/**
 * A separate string is drawn for every record.
 */
object AddSaltToJPPasswordsSetSalt : (XdPasswordUserDetails) -> Unit by {
    it.salt = RandomStringUtils.randomAlphanumeric(42)
}
