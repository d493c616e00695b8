package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query

/**
 * Password details that still store a salt; ClearSalt handles each one.
 */
object SaltQuery : () -> XdQuery<XdPasswordUserDetails> {
    override fun invoke(): XdQuery<XdPasswordUserDetails> {
        return XdPasswordUserDetails.query(XdPasswordUserDetails::salt ne null)
    }
}
