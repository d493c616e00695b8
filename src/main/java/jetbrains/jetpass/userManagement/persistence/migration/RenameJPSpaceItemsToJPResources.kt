/*
 * Renames the stored entity type JPSpaceItem to JPResource through the Spring-supplied
 * TransientEntityStore.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.jetpass.spring.SpringUtils

class RenameJPSpaceItemsToJPResources : MigrationImpl() {

    val transientEntityStore by SpringUtils.bean<TransientEntityStore>()

    override fun apply() {
        // If no JPSpaceItem type exists, the migration does nothing.
        if(transientEntityStore.entityTypeExists("JPSpaceItem")) {
            transientEntityStore.renameEntityTypeRefactoring("JPSpaceItem", "JPResource")
        }
    }
}
