package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

/**
 * Finds users which do not have profile yet.
 */
private object FindUsersWithoutProfile : () -> XdQuery<XdUser> by {
    /**
     * Comparing with null selects users whose profile link is unset.
     */
    XdUser.query(XdUser::profile eq null)
}
