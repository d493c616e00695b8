package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseRole
import kotlinx.dnq.query.asSequence

// roles whose key contains a space
object RolesWithSpaceInKey : () -> Iterable<XdBaseRole> {
    /**
     * Scans every role in memory; DashRoleKeyMigration rebuilds these keys from their names.
     */
    override fun invoke(): Iterable<XdBaseRole> {
        return XdBaseRole.all()
            .asSequence()
            .filter { it.key.contains(' ') }
            .asIterable()
    }
}
