/*
 * Renames the stored entity type JPSpace to JPProject through the Spring-supplied
 * TransientEntityStore.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.jetpass.spring.SpringUtils

class RenameJPSpaceToJPProject : MigrationImpl() {

    val transientEntityStore by SpringUtils.bean<TransientEntityStore>()

    override fun apply() {
        // The rename runs only when a JPSpace type is present.
        if(transientEntityStore.entityTypeExists("JPSpace")) {
            transientEntityStore.renameEntityTypeRefactoring("JPSpace", "JPProject")
        }
    }
}
