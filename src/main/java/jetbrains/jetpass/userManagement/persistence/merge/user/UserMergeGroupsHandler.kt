/*
 * Moves every group the removed user belongs to over to the staying user during a user merge.
 */
package jetbrains.jetpass.userManagement.persistence.merge.user

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

@Component
class UserMergeGroupsHandler : UserMergeHandler {
    override fun merge(removedUser: XdUser, stayingUser: XdUser) {
        // The groups are copied to a list first, because each removal changes the link being
        // iterated.
        removedUser.groups.toList().forEach {
            removedUser.groups.remove(it)
            stayingUser.groups.add(it)
        }
    }
}
