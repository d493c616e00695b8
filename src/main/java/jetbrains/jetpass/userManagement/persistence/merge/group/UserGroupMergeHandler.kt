/*
 * Handles the user step of a group merge by adding the removed group's users to the staying
 * group's users in one call.
 */
package jetbrains.jetpass.userManagement.persistence.merge.group

import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup

import kotlinx.dnq.query.addAll

import org.springframework.stereotype.Component

/**
 * Merge all users of removedGroup to stayingGroup
 */
@Component
open class UserGroupMergeHandler : GroupMergeHandler {
    override fun merge(removed: XdUserGroup, staying: XdUserGroup) {
        staying.users.addAll(removed.users)
    }
}
