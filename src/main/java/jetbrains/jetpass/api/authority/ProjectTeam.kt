package jetbrains.jetpass.api.authority

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.security.ProjectRole

interface ProjectTeam : IdItem {
    /**
     * Never null, unlike IdItem.getAliases; an empty iterable means no roles.
     */
    fun getProjectRoles(): Iterable<ProjectRole>

    /**
     * Direct members of the team.
     */
    fun getOwnUsers(): Iterable<User>

    /**
     * Direct and transitive members of the team.
     */
    fun getUsers(): Iterable<User>
}
