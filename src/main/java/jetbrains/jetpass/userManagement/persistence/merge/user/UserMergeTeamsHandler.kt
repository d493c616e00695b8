/*
 * Transfers each team membership of the removed user to the staying user.
 */
package jetbrains.jetpass.userManagement.persistence.merge.user

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

@Component
internal class UserMergeTeamsHandler : UserMergeHandler {

    override fun merge(removedUser: XdUser, stayingUser: XdUser) {
        // toList takes a snapshot because the loop removes from the same collection it walks.
        removedUser.teams.toList().forEach {
            removedUser.teams.remove(it)
            stayingUser.teams.add(it)
        }
    }
}
