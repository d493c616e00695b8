/*
 * Moves each role assignment in the removed project onto the staying project, with the same holder
 * and role, then deletes the old assignment.
 */
package jetbrains.jetpass.userManagement.persistence.merge.project

import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

@Component
class RoleProjectMergeHandler : ProjectMergeHandler {
    override fun merge(removed: XdProject, staying: XdProject) {
        // toList() takes a snapshot of the query first, because the loop deletes the entities it
        // matched.
        XdProjectRole.query(XdProjectRole::project eq removed).toList().forEach { projectRole ->
            projectRole.holder.addRole(staying, projectRole.role)
            projectRole.delete()
        }
    }
}
