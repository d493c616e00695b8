/*
 * Runs every injected merge step in turn for one pair of users, so a merge covers all kinds of
 * user data.
 */
package jetbrains.jetpass.userManagement.persistence.merge.user

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("userMergeHandlers")
class UserMergeHandlers {

    @Autowired
    var handlers: List<UserMergeHandler> = emptyList()

    fun merge(removed: XdUser, staying: XdUser) {
        handlers.forEach { it.merge(removed, staying) }
    }
}
