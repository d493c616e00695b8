package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

/**
 * Selects only groups with no resource, so groups that already have one keep it.
 */
internal val SetDefaultProjectForUserGroupApply1: () -> XdQuery<XdBaseUserGroup> = {
    XdBaseUserGroup.query(XdBaseUserGroup::resource eq null)
}
