/*
 * Renames the stored entity type JPDeprecatedUserDetails to JPUsernamePasswordDetails through the
 * TransientEntityStore bean supplied by Spring.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.jetpass.spring.SpringUtils

class RenameJPDeprecatedUserDetailsToJPUsernamePasswordUserDetails : MigrationImpl() {

    val transientEntityStore by SpringUtils.bean<TransientEntityStore>()

    override fun apply() {
        // The existence check means nothing happens on a store that has no entity type under the
        // old name.
        if (transientEntityStore.entityTypeExists("JPDeprecatedUserDetails")) {
            transientEntityStore.renameEntityTypeRefactoring("JPDeprecatedUserDetails", "JPUsernamePasswordDetails")
        }
    }
}
