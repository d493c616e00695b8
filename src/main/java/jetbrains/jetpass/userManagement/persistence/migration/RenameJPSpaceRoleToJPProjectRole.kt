/*
 * Renames the stored entity type JPSpaceRole to JPProjectRole through the Spring-supplied
 * TransientEntityStore.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.jetpass.spring.SpringUtils

class RenameJPSpaceRoleToJPProjectRole : MigrationImpl() {

    val transientEntityStore by SpringUtils.bean<TransientEntityStore>()

    override fun apply() {
        // The guard skips the rename on stores that have no JPSpaceRole type.
        if(transientEntityStore.entityTypeExists("JPSpaceRole")) {
            transientEntityStore.renameEntityTypeRefactoring("JPSpaceRole", "JPProjectRole")
        }
    }
}
