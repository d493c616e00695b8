/*
 * Handles the role step of a group merge, keeping each role's project.
 */
package jetbrains.jetpass.userManagement.persistence.merge.group

import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup

import kotlinx.dnq.query.toList

import org.springframework.stereotype.Component

/**
 * Move all roles of removedGroup to stayingGroup
 */
@Component
open class GroupMergeOwnRolesHandler : GroupMergeHandler {
    override fun merge(removed: XdUserGroup, staying: XdUserGroup) {
        // Copying to a list first lets the loop remove roles from the same association it reads.
        removed.roles.toList().forEach { role ->
            staying.addRole(role.project, role.role)
            removed.removeRole(role.project, role.role)
        }
    }
}
