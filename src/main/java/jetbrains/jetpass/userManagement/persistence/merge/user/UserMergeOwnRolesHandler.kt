/*
 * Gives the staying user each project role held by the removed user, then takes that role off the
 * removed user.
 */
package jetbrains.jetpass.userManagement.persistence.merge.user

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

@Component
class UserMergeOwnRolesHandler : UserMergeHandler {
    override fun merge(removedUser: XdUser, stayingUser: XdUser) {
        // The roles are copied to a list first, since removeRole changes the roles being iterated.
        removedUser.roles.toList().forEach {
            stayingUser.addRole(it.project, it.role)
            removedUser.removeRole(it.project, it.role)
        }
    }
}
