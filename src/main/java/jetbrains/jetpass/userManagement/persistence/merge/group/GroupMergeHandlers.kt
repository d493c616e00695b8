/*
 * Runs each injected GroupMergeHandler on the same removed and staying pair in list order, so
 * later handlers see changes made by earlier ones; with none injected, merge does nothing.
 */
package jetbrains.jetpass.userManagement.persistence.merge.group

import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

/**
 * Set of group merge handlers applied on user group merge
 */
@Component("groupMergeHandlers")
open class GroupMergeHandlers {

    @Autowired
    var handlers: List<GroupMergeHandler> = emptyList()

    fun merge(removed: XdUserGroup, staying: XdUserGroup) {
        handlers.forEach {
            it.merge(removed, staying)
        }
    }
}
