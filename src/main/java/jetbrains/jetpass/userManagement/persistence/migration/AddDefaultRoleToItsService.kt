package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole

/**
 * Repairs an orphan by listing it under its own referenced service.
 */
internal object AddDefaultRoleToItsService : (XdDefaultRole) -> Unit {
    override fun invoke(it: XdDefaultRole) {
        it.service.defaultRoles.add(it)
    }
}
