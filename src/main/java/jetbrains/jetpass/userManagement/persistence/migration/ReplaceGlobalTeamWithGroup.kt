package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdGlobalProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.size
import kotlinx.dnq.query.toList
import mu.KLogging

/**
 * Replace Global Team with a group.
 *
 * In this migration we find all the users associated with the Global Team, create a new group and put those users
 * and the roles of the Global Team there. Afterwards the Global Team is cleared.
 */
class ReplaceGlobalTeamWithGroup : MigrationImpl() {

    override fun apply() {
        val globalTeam = XdGlobalProject.instance.team
        // If the team has no users, no group is created and its roles are not moved, yet the
        // clears below still drop them.
        if (globalTeam.transitiveUsers.isNotEmpty()){
            val replacementGroup = XdUserGroup.new(XdBaseUserGroup.findFreeName(REPLACEMENT_GROUP_NAME))
            logger.info { "Create a new replacement group ${replacementGroup.name}" }
            globalTeam.transitiveUsers.asSequence().forEach { user ->
                replacementGroup.users.add(user)
            }
            // Counted again after the copy but before the team is cleared, so it reports the
            // team's own users.
            logger.info { "Moved ${globalTeam.transitiveUsers.size()} users from the Global team into the replacement group." }
            // The roles are copied to a list before iterating; each becomes a role of the new
            // group.
            globalTeam.roles.toList().forEach { projectRole ->
                replacementGroup.addRole(projectRole.project, projectRole.role)
            }
            logger.info { "Moved ${globalTeam.roles.asSequence().map { it.presentation }.joinToString()} roles from the Global team into the replacement group." }
        }
        // Runs after both logs, so they still see the team's original users and roles.
        globalTeam.users.clear()
        globalTeam.groups.clear()
        globalTeam.roles.clear()
    }

    companion object : KLogging() {
        const val REPLACEMENT_GROUP_NAME = "Global Developers"
    }

}
