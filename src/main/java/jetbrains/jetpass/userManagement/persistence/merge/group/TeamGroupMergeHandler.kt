/*
 * Moves every team of the removed group to the staying group.
 */
package jetbrains.jetpass.userManagement.persistence.merge.group

import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup

import kotlinx.dnq.query.toList

import org.springframework.stereotype.Component

@Component
open class TeamGroupMergeHandler : GroupMergeHandler {
    override fun merge(removed: XdUserGroup, staying: XdUserGroup) {
        // A list copy is iterated because the loop removes from the removed group's teams as it
        // goes.
        removed.teams.toList().forEach { team ->
            removed.teams.remove(team)
            staying.teams.add(team)
        }
    }
}
