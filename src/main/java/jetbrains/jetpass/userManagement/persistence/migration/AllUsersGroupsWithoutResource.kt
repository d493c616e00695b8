package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdAllUsersGroup
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

/**
 * Each call builds a fresh query for all-users groups whose resource is still null.
 */
internal object AllUsersGroupsWithoutResource : () -> XdQuery<XdAllUsersGroup> by {
    XdAllUsersGroup.query(XdAllUsersGroup::resource eq null)
}
