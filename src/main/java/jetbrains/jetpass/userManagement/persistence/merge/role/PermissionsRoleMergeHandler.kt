/*
 * Adds every permission of the removed role to the staying role's permission set during a role
 * merge.
 */
package jetbrains.jetpass.userManagement.persistence.merge.role

import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import kotlinx.dnq.query.addAll
import org.springframework.stereotype.Component

@Component
class PermissionsRoleMergeHandler: RoleMergeHandler {

    override fun merge(removedRole: XdRole, stayingRole: XdRole) {
        stayingRole.permissions.addAll(removedRole.permissions)
    }

}
