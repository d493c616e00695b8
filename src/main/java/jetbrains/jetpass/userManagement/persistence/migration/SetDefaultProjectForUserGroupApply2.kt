package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup

/**
 * Gives each selected group a resource created for that group.
 */
internal val SetDefaultProjectForUserGroupApply2: (XdBaseUserGroup) -> Unit = {
    it.resource = XdBaseUserGroup.createResourceForGroup(it)
}
