/*
 * One step of merging two users, moving one kind of data across.
 */
package jetbrains.jetpass.userManagement.persistence.merge.user

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

interface UserMergeHandler {
    fun merge(removedUser: XdUser, stayingUser: XdUser)
}
