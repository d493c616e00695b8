/*
 * Registers the XdProjectTeam-to-ProjectTeam event mapping on a supplied builder: the UUID-object
 * mapping, then roles and two user properties, each paired with an API getter.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam

internal object EventMappingConfigProjectTeamEventMapping : (TypeDescriptorBuilder<XdProjectTeam, ProjectTeam>) -> Unit {
    override fun invoke(builder: TypeDescriptorBuilder<XdProjectTeam, ProjectTeam>) {
        builder.mapUUIDObject()
        builder.map(XdProjectTeam::roles, ProjectTeam::getProjectRoles)
        // Direct users map to getOwnUsers, while transitiveUsers on the next line maps to
        // getUsers, so keep the two pairs distinct when editing.
        builder.map(XdProjectTeam::users, ProjectTeam::getOwnUsers)
        builder.map(XdProjectTeam::transitiveUsers, ProjectTeam::getUsers)
    }
}
