package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission

/**
 * Repairs an orphan by listing it under its own referenced service.
 */
internal object AddPermissionToItsService : (XdPermission) -> Unit {
    override fun invoke(it: XdPermission) {
        it.service.permissions.add(it)
    }
}
