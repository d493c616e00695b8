/*
 * Moves each project-role assignment that uses the removed role onto the staying role, keeping its
 * holder and project, then deletes the original assignment.
 */
package jetbrains.jetpass.userManagement.persistence.merge.role

import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

@Component
class ProjectRoleMergeHandler : RoleMergeHandler {
    override fun merge(removedRole: XdRole, stayingRole: XdRole) {
        // toList() takes a snapshot before the loop, because each pass deletes one of the matched
        // assignments.
        XdProjectRole.query(XdProjectRole::role eq removedRole).toList().forEach { projectRole ->
            projectRole.holder.addRole(projectRole.project, stayingRole)
            projectRole.delete()
        }
    }
}
