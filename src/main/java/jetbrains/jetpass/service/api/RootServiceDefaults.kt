package jetbrains.jetpass.service.api

import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull

/**
 * Gives the root service, in the current transaction, the permissions and default roles that the
 * code looks up by key, unless it has them already: the low-level admin permission, and the
 * default roles of the ultimate role, of the project admin and of the developer. The roles
 * themselves come from these default roles when they are reset.
 */
internal fun installRootServiceDefaults(ultimateRoleKey: String) {
    val rootService = XdRoots.rootService

    val lowLevelAdminKey = BuiltinPermission.lowLevelJetPassAdminPermissionKey
    // Looked up by key first, so running this again adds no duplicate permission.
    if (rootService.permissions.firstOrNull(XdPermission::key eq lowLevelAdminKey) == null) {
        XdPermission.new(lowLevelAdminKey).apply {
            name = "Low-level Administration"
            global = true
            service = rootService
        }
    }

    val defaultRoles = listOf(
            ultimateRoleKey to "System Admin",
            "project-admin" to "Project Admin",
            "developer" to "Developer")
    for ((key, name) in defaultRoles) {
        // Only missing roles are added; existing ones keep their names. If ultimateRoleKey equals
        // another key, the first name wins.
        if (rootService.defaultRoles.firstOrNull(XdDefaultRole::key eq key) == null) {
            XdDefaultRole.new(rootService, key, name)
        }
    }
}
