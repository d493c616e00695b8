/*
 * Moves every license of the removed user over to the staying user during a user merge.
 */
package jetbrains.jetpass.userManagement.persistence.merge.user

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

@Component
class UserMergeLicensesHandler : UserMergeHandler {

    override fun merge(removedUser: XdUser, stayingUser: XdUser) {
        // The licenses are copied to a list first, because each removal changes the link being
        // iterated.
        removedUser.licenses.toList().forEach {
            removedUser.licenses.remove(it)
            stayingUser.licenses.add(it)
        }
    }
}
