package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdAllUsersGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup

/**
 * Assignment replaces any existing resource, so use this only on groups that have none.
 */
internal object AllUsersGroupResourceCreator : (XdAllUsersGroup) -> Unit by {
    it.resource = XdBaseUserGroup.createResourceForGroup(it)
}
