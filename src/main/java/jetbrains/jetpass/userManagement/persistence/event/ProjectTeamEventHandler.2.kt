package jetbrains.jetpass.userManagement.persistence.event

import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.event.mapping.buildTypeDescriptor

private val typeDescriptor = buildTypeDescriptor(XdProjectTeam, UserGroup::class) {
    map(XdProjectTeam::uuid, UserGroup::getId)
    // Fields mapped to null have no UserGroup getter counterpart.
    map(XdProjectTeam::history, null)
    map(XdProjectTeam::roles, UserGroup::getProjectRoles)
    map(XdProjectTeam::groups, null)
    map(XdProjectTeam::users, null)
    map(XdProjectTeam::transitiveUsers, UserGroup::getUsers)
}

/**
 * For example, "abc" becomes "abc_team".
 */
private fun String.toGroupId() = "${this}_team"
