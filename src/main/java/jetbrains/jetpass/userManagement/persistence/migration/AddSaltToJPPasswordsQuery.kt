package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

object AddSaltToJPPasswordsQuery : () -> XdQuery<XdPasswordUserDetails> by {
    /**
     * Only records without a salt are selected; existing salts are kept.
     */
    XdPasswordUserDetails.query(XdPasswordUserDetails::salt eq null)
}
