/*
 * Moves each detail entry from the removed user to the staying user.
 */
package jetbrains.jetpass.userManagement.persistence.merge.user

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

@Component
internal class UserMergeUserDetailsHandler : UserMergeHandler {

    override fun merge(removedUser: XdUser, stayingUser: XdUser) {
        // Iterates a toList copy because entries are removed from details inside the loop.
        removedUser.details.toList().forEach {
            removedUser.details.remove(it)
            stayingUser.details.add(it)
        }
    }
}
