/*
 * Moves the icon from removed to staying only when staying has none, so an icon already on the
 * staying group is never replaced.
 */
package jetbrains.jetpass.userManagement.persistence.merge.group

import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup

import org.springframework.stereotype.Component

@Component
open class IconGroupMergeHandler : GroupMergeHandler {
    override fun merge(removed: XdUserGroup, staying: XdUserGroup) {
        if (staying.icon == null && removed.icon != null) {
            staying.icon = removed.icon
            removed.icon = null
        }

    }
}
