package jetbrains.jetpass.userManagement.persistence.merge.group

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup

import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.toList

import org.springframework.stereotype.Component

/**
 * Re-locate stayingGroup under the common ancestor of both groups and move all subGroups of removedGroup to stayingGroup
 */
@Component
open class HierarchyGroupMergeHandler : GroupMergeHandler {
    override fun merge(removed: XdUserGroup, staying: XdUserGroup) {
        mergeParents(removed, staying)
        mergeSubGroups(removed, staying)
    }

    protected fun mergeParents(removed: XdUserGroup, staying: XdUserGroup) {
        // Both parent lists are reversed, then compared position by position. The last pair of the
        // equal run from the root wins; with no match or an empty list, the root user group is used.
        val common = getAncestors(removed).zip(getAncestors(staying)).takeWhile { it.first == it.second }.lastOrNull()?.first ?: XdRoots.rootUserGroup
        staying.parentGroup = common
    }

    private fun getAncestors(group: XdUserGroup): Sequence<XdBaseUserGroup> {
        return group.parentGroups.toList().asReversed().asSequence()
    }

    protected fun mergeSubGroups(removed: XdUserGroup, staying: XdUserGroup) {
        // Subgroups of removed become subgroups of staying.
        staying.subGroups.addAll(removed.subGroups)
    }
}
