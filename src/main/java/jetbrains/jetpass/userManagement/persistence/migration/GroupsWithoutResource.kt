package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

/**
 * Each call builds a fresh query for user groups whose resource is still null.
 */
internal object GroupsWithoutResource : () -> XdQuery<XdUserGroup> by {
    XdUserGroup.query(XdUserGroup::resource eq null)
}
