/*
 * Renames the stored entity type JPRootUserGroup to JPAllUsersGroup through the Spring-supplied
 * TransientEntityStore.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.jetpass.spring.SpringUtils

class RenameJPRootUserGroupToJPAllUsersGroup : MigrationImpl() {

    val transientEntityStore by SpringUtils.bean<TransientEntityStore>()

    override fun apply() {
        // The rename runs only when the old type exists, so stores without it are left untouched.
        if(transientEntityStore.entityTypeExists("JPRootUserGroup")) {
            transientEntityStore.renameEntityTypeRefactoring("JPRootUserGroup", "JPAllUsersGroup")
        }
    }
}
