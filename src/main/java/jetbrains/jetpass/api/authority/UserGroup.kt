/*
 * A group in a tree of groups, linked by getParent and getSubgroups, holding users, project roles
 * and a global permission flag.
 */
package jetbrains.jetpass.api.authority

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.security.ProjectRole

interface UserGroup : IdItem {
    val description: String?
    val principalName: String?

    fun getName(): String?
    fun getIconUrl(): String?
    fun getProjectRoles(): Iterable<ProjectRole>
    fun getSubgroups(): Iterable<UserGroup>
    fun getParent(): UserGroup?
    fun getUsers(): Iterable<User>
    fun hasGlobalPermission(): Boolean
}
