package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains

// Permissions that are missing from the permission list of the service they refer to
internal object OrphanedPermissions : () -> Iterable<XdPermission> {
    /**
     * Filtering is lazy, so each permission's membership check runs only while the result is
     * iterated.
     */
    override fun invoke() = XdPermission
        .all()
        .asSequence()
        .filter { it !in it.service.permissions }
        .asIterable()
}
