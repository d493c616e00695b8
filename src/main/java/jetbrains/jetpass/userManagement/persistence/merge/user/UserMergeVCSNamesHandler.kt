/*
 * Carries VCS user names over to the staying user and deletes the originals.
 */
package jetbrains.jetpass.userManagement.persistence.merge.user

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdVCSUserName
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

@Component
internal class UserMergeVCSNamesHandler : UserMergeHandler {

    override fun merge(removedUser: XdUser, stayingUser: XdUser) {
        removedUser.vcsUserNames.toList().forEach {
            // Only the staying user and the name are passed, and the result is not used.
            XdVCSUserName.findOrCreate(stayingUser, it.name)
            // The removed user's entry is deleted whatever findOrCreate produced.
            it.delete()
        }
    }
}
