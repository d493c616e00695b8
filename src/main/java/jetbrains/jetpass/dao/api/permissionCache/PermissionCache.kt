package jetbrains.jetpass.dao.api.permissionCache

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query

import org.springframework.stereotype.Component

/**
 * Answers whether a user holds a permission, as permissionCache.user(uuid).withPermission(uuid).canAccess().
 * Read inside a transaction.
 */
@Component("permissionCache")
class PermissionCache {
    fun user(userUuid: String) = UserPermissions(userUuid)

    /**
     * These classes only hold uuids. The lookup runs in canAccess, so only that call needs a
     * transaction.
     */
    class UserPermissions(private val userUuid: String) {
        fun withPermission(permissionUuid: String) = UserPermission(userUuid, permissionUuid)
    }

    class UserPermission(private val userUuid: String, private val permissionUuid: String) {
        /**
         * True if a role that the user has on the global project, itself or through its groups
         * and teams, holds the permission. False for an unknown user.
         */
        fun canAccess(): Boolean {
            val user = XdBaseUser.resolve(userUuid) ?: return false
            // Only roles on the global project count. A role on any other project never grants
            // here, even if it holds the permission. The check stops at the first matching role.
            return user.transitiveProjectRoles
                    .query(XdProjectRole::project eq XdRoots.globalProject)
                    .asSequence()
                    .any { it.role.permissions.query(XdPermission::uuid eq permissionUuid).isNotEmpty }
        }
    }
}
