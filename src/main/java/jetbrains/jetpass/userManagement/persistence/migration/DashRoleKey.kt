package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseRole
import kotlinx.dnq.query.asSequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole

/**
 * Rebuilds from its name the key of every role whose key contains a space.
 */
class DashRoleKey : MigrationImpl() {
    override fun apply() {
        // This call takes the source, then the action, then the format; the format takes the
        // count, then the milliseconds.
        RefactoringUtil.doUnit(RolesWithSpaceInKey, DashRoleKeyMigration, "Rebuilt key of %d role(s) in %d ms")
    }
}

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

/**
 * The key is overwritten even if another role already uses the rebuilt key.
 */
object DashRoleKeyMigration : (XdBaseRole) -> Unit {
    override fun invoke(role: XdBaseRole) {
        // Recomputes the key from the name and whether the role is an XdRole.
        role.key = XdBaseRole.keyFromName(role.name, role is XdRole)
    }
}
