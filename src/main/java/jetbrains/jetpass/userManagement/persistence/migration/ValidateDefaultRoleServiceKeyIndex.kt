package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import kotlinx.dnq.query.asSequence

/**
 * Validate default role entities for unique compound index
 * using [XdDefaultRole.service] and [XdDefaultRole.key]
 */
class ValidateDefaultRoleServiceKeyIndex : MigrationImpl() {

    override fun apply() {
        val rolesByService = XdDefaultRole.all()
            .asSequence()
            .groupBy { it.service }

        // Keys only have to be unique within one service; equal keys under different services stay
        // unchanged.
        val duplicates = rolesByService.values
            .flatMap {
                it.groupBy { it.key }
                    .filterValues { it.size > 1 }
                    .entries
            }

        for ((key, rolesByKey) in duplicates) {
            // ignore first default role
            val otherRoles = rolesByKey.drop(1)
            // Example: three roles keyed "admin" become "admin", "admin.2", "admin.3".
            otherRoles.forEachIndexed { index, role ->
                // start from second entity
                role.key = key + '.' + (index + 2)
            }
        }
    }
}
