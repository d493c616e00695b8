package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole

object DashRoleKeyMigration : (XdBaseRole) -> Unit {
    override fun invoke(it: XdBaseRole) {
        // Recomputes the key from the name and whether the role is an XdRole.
        it.key = XdBaseRole.keyFromName(it.name, it is XdRole)
    }
}
