package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.none
import kotlinx.dnq.query.toList

class SetRoleGlobality : MigrationImpl() {
    override fun apply() {
        // Roles are listed first; a role with no permissions becomes global, as none() is true
        // when empty.
        XdBaseRole.all().toList().forEach {
            // A role is global when none of its permissions is non-global
            it.global = it.permissions.none(XdPermission::global ne true)
        }
    }
}
