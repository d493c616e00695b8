/*
 * For every project, finds developer role grants scoped to that project that are held directly by
 * the project team's users or groups, deletes them, and logs the count and the holders' names. The
 * developer role must exist, or the migration throws before any project is touched. Projects with
 * no such grants are skipped without logging.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import kotlinx.dnq.query.toList
import kotlinx.dnq.query.union
import mu.KLoggable
import mu.KLogger

class RemoveExplicitDeveloperRoleFromTeamMembers : MigrationImpl(), KLoggable {
    override val logger = logger()
    override fun apply() {
        // A missing developer role aborts the whole migration with a RuntimeException rather than
        // silently doing nothing.
        val developerRole = XdRole.developerRole
                ?: throw RuntimeException("Default role with key developer is not found")
        XdProject.all().asSequence().forEach { project ->
            val team = project.team
            project.apply {
                // Developer roles in this project that are granted directly to team users or groups
                val explicitDevRoles = (team.users union team.groups)
                        .flatMapDistinct(XdAuthorityHolder::roles)
                        .query((XdProjectRole::role eq developerRole) and (XdProjectRole::project eq this))
                if (explicitDevRoles.isNotEmpty) {
                    // Count and names are taken before deletion, because afterwards the same query
                    // would no longer match these roles.
                    val size = explicitDevRoles.size()
                    // mapDistinct lists each holder once, even if it holds several matching role
                    // grants.
                    val names = explicitDevRoles.mapDistinct(XdProjectRole::holder).asSequence().joinToString { it.name }
                    // Results are copied into a list first, so entities are deleted from a fixed
                    // snapshot rather than while walking the live query.
                    explicitDevRoles.toList().forEach(XdEntity::delete)
                    logger.info { "Project [$name]: removed $size explicit developer roles from $names" }
                }
            }
        }
    }
}
