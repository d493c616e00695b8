/*
 * Selects password user details whose salt is not null and hands them to doUnit with an action
 * that sets the salt to null.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query

/**
 * Clears the salt of every password user details that still stores one.
 */
class ClearSaltFromLegacyJPUsernamePasswordDetails : MigrationImpl() {
    override fun apply() {
        doUnit("Cleared salt of %d user details in %dms", SaltQuery, ClearSalt)
    }
}

/**
 * Because it matches on ne null, records without a salt are untouched, and a second run finds
 * nothing to clear.
 */
object SaltQuery : () -> XdQuery<XdPasswordUserDetails> {
    override fun invoke(): XdQuery<XdPasswordUserDetails> {
        return XdPasswordUserDetails.query(XdPasswordUserDetails::salt ne null)
    }
}

object ClearSalt : (XdPasswordUserDetails) -> Unit {
    override fun invoke(userDetails: XdPasswordUserDetails) {
        userDetails.salt = null
    }
}
