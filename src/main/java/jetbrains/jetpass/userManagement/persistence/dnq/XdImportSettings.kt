/*
 * Keeps the import folder as a singleton settings entity. The stored value may be absent, in which
 * case the default folder name is used. The setter validates each value through the shared folder
 * constraint against the persistent store before writing it. The resolved getter asks the same
 * constraint for an absolute path, and on IOException it logs and returns an empty string.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import java.io.IOException
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdStringProp
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

class XdImportSettings(entity: Entity) : XdSettings(entity, TYPE) {

    companion object : XdSingletonSettingsEntityType<XdImportSettings>("ApplicationImportSettings") {
        override val TYPE: String = "import"
        val DEFAULT_IMPORT_FOLDER = "import"

        val folderConstraint = FolderConstraint(this)
    }

    var _importFolder by xdStringProp(dbName = "importFolder")

    val resolvedImportFolder: String
        get() {
            return try {
                folderConstraint.getFolder(importFolder, storeContainer.store.persistentStore).absolutePath
            } catch (ex: IOException) {
                logger.warn(ex) { "Cannot resolve import folder" }
                ""
            }
        }

    var importFolder: String
        get() {
            return _importFolder ?: DEFAULT_IMPORT_FOLDER
        }
        set(value) {
            folderConstraint.check(this, XdImportSettings::_importFolder, value, (entity as TransientEntity).persistentEntity.store)
            _importFolder = value
        }

    override fun reset() {
        // Clearing the stored value makes importFolder fall back to DEFAULT_IMPORT_FOLDER.
        _importFolder = null
    }
}
