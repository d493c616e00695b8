package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains

// Default roles that are missing from the default role list of the service they refer to
internal object OrphanedDefaultRoles : () -> Iterable<XdDefaultRole> {
    /**
     * Filtering is lazy, so each default role's membership check runs only during iteration.
     */
    override fun invoke() = XdDefaultRole
        .all()
        .asSequence()
        .filter { it !in it.service.defaultRoles }
        .asIterable()
}
