package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

object AddSecretsToUserDetailsQuery : () -> XdQuery<XdBaseUserDetails> by {
    /**
     * Only records without a secret are selected; existing secrets stay unchanged.
     */
    XdBaseUserDetails.query(XdBaseUserDetails::secret eq null)
}
