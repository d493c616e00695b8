/*
 * Read view of a user account: login, enabled flag, avatar, name, creation time, the project roles
 * held and the permanent tokens issued.
 */
package jetbrains.jetpass.api.authority

import java.util.Calendar
import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.authority.auth.PermanentToken
import jetbrains.jetpass.api.authority.profile.Avatar
import jetbrains.jetpass.api.security.ProjectRole

interface User : IdItem {
    val login: String?
    val enabled: Boolean
    val avatar: Avatar?

    fun getName(): String?
    fun getCreationTime(): Calendar?
    fun getProjectRoles(): Iterable<ProjectRole>
    fun getPermanentTokens(): Iterable<PermanentToken>
}
