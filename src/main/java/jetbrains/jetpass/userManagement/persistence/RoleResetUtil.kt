/*
 * Keeps stored role permissions in line with the default roles that services declare. A default
 * role is matched to an existing role by key first, then by name, and a role is created when none
 * matches. The role whose key equals the configured ultimate key is handled apart: it gains the
 * service's permissions, or every permission, instead of taking them from a default role. Service
 * creation, service trust and permission creation each call into these helpers, which change the
 * roles' permission links.
 */
package jetbrains.jetpass.userManagement.persistence

import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.iterator
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.removeAll
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.getSafe
import kotlinx.dnq.util.isDefined

private val jetPass: JetPassMainApp by SpringUtils.bean()

/**
 * getSafe is used so that a role whose key was never set can still be compared.
 */
private fun XdRole.isUltimate(): Boolean = getSafe(XdRole::key) == jetPass.auth.ultimateRoleKey

fun XdRole.resetPermissions() {
    if (isUltimate()) {
        permissions.addAll(XdPermission.all())
    } else {
        // A non-ultimate role is rebuilt from scratch, taking the permissions of every default
        // role with its key, across all services.
        permissions.clear()

        XdDefaultRole
            .query(XdDefaultRole::key eq key)
            .toList()
            .forEach { permissions.addAll(it.permissions) }
    }
}

fun XdRole.resetPermissions(service: XdService) {
    if (isUltimate()) {
        permissions.addAll(service.permissions)
    } else {
        // The elvis branch runs only when the service has no default role with this key, since
        // reset returns Unit. In that case, all of this service's permissions are stripped from
        // the role.
        service.defaultRoles.firstOrNull(XdDefaultRole::key eq key)?.reset(this)
            ?: permissions.removeAll(service.permissions)
    }
}

fun XdService.resetDefaultRoles() {
    for (defaultRole in defaultRoles) {
        defaultRole.reset()
    }
}

fun XdDefaultRole.reset() {
    reset(getExistingRoleOrCreate())
}

fun XdService.onServiceCreateResetRoles() {
    defaultRoles
        // first pass resets all default roles except the 'ultimate' one
        .query(XdDefaultRole::key ne jetPass.auth.ultimateRoleKey)
        .asSequence()
        .forEach {
            // Untrusted services never create roles. They only update roles that already match.
            val role =
                if (trusted) {
                    // for trusted we create role
                    it.getExistingRoleOrCreate()
                } else {
                    // for others we just accept existing if any
                    it.getExistingRole()
                }
            if (role != null) {
                it.reset(role)
            }
        }

    // The ultimate role is handled in a second pass, after the first pass skipped it. It gets all
    // of the service's permissions whether or not a default role declares it.
    XdRole.query(XdRole::key eq jetPass.auth.ultimateRoleKey)
        .asSequence()
        // reset 'ultimate' role (add all service permissions, if any)
        .forEach { it.resetPermissions(this) }
}

fun XdService.onServiceTrust() {
    // pass for missing default roles and create them
    defaultRoles
        .asSequence()
        .forEach { defaultRole ->
            if (defaultRole.getExistingRole() == null) {
                // Only missing roles are created here. Roles that already exist are left
                // untouched.
                defaultRole.reset(defaultRole.createNewRole())
            }
        }
}

fun onPermissionCreate(permission: XdPermission) {
    // Keeps every ultimate-keyed role holding each newly created permission.
    XdRole.query(XdRole::key eq jetPass.auth.ultimateRoleKey)
        .asSequence()
        .forEach { it.permissions.add(permission) }
}

private fun XdDefaultRole.getExistingRoleOrCreate(): XdRole =
    getExistingRole() ?: createNewRole()

/**
 * A key match wins over a name match, and properties that are not set are skipped rather than
 * compared.
 */
private fun XdDefaultRole.getExistingRole(): XdRole? {
    // give more priority to key search
    return (if (isDefined(XdDefaultRole::key)) XdRole.all().firstOrNull(XdRole::key eq key) else null)
        // then to name search
        ?: (if (isDefined(XdDefaultRole::name)) XdRole.all().firstOrNull(XdRole::name eq name) else null)
}

private fun XdDefaultRole.createNewRole(): XdRole =
    XdRole.new(
        if (isDefined(XdDefaultRole::key)) key else null,
        if (isDefined(XdDefaultRole::name)) name else null
    ).also { it.description = description }

/**
 * Only this service's permissions are replaced. For example, a role holding A1 from service A and
 * B1 from service B, reset from B's default role listing B2, ends with A1 and B2.
 */
private fun XdDefaultRole.reset(existingRole: XdRole) {
    if (existingRole.isUltimate()) {
        existingRole.permissions.addAll(service.permissions)
    } else {
        existingRole.permissions.removeAll(service.permissions)
        existingRole.permissions.addAll(permissions)
    }
}
