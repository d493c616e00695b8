/*
 * Reassigns contacts and avatars owned by the removed user to the staying user by querying each
 * type on its user link and rewriting that link.
 */
package jetbrains.jetpass.userManagement.persistence.merge.user

import jetbrains.jetpass.userManagement.persistence.dnq.XdAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

@Component
internal class UserMergeUserContactsAndAvatarsHandler : UserMergeHandler {

    override fun merge(removedUser: XdUser, stayingUser: XdUser) {
        // The query result is copied with toList before any link changes, so rewriting user cannot
        // alter the set being iterated.
        XdContact.query(XdContact::user eq removedUser).toList().forEach {
            it.user = stayingUser
        }
        XdAvatar.query(XdAvatar::user eq removedUser).toList().forEach {
            it.user = stayingUser
        }
    }
}
