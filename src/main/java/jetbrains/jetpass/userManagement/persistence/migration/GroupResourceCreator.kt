package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup

/**
 * Assignment replaces any existing resource, so use this only on groups that have none.
 */
internal object GroupResourceCreator : (XdUserGroup) -> Unit by {
    it.resource = XdBaseUserGroup.createResourceForGroup(it)
}
