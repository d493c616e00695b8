package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdContact
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

internal object ContactQuery : () -> XdQuery<XdContact> {
    /**
     * Before LinkContactsToDetails runs, contacts it would link still have null details and match
     * here.
     */
    override operator fun invoke(): XdQuery<XdContact> =
        XdContact.query(
            ContactDetails eq (null as XdBaseUserDetails?)
        )
}
