/*
 * Checks that the import folder defaults to "import" and resolves against the persistent store's
 * location. A path below a regular file is refused at assignment and the stored value stays; a
 * nested relative path resolves under the store location.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import java.io.File
import java.nio.file.Files

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.jetpass.ModuleTest

import org.junit.jupiter.api.Test

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class XdImportSettingsTest : ModuleTest() {

    @Test
    fun `the import folder defaults to import beside the store and must be a folder that can be made`() {
        // The store bean's location is the base that resolvedImportFolder builds on.
        val store = application.context.getBean("persistentEntityStore") as PersistentEntityStore
        val file = Files.createTempFile("jetpass", ".txt").toFile()
        try {
            transaction {
                val settings = XdRoots.importSettings
                assertEquals("import", settings.importFolder)
                assertEquals(File(store.location, "import").absolutePath, settings.resolvedImportFolder)

                // A temporary regular file cannot hold folders, so this path can never be created.
                assertFailsWith<ConstraintsValidationException> { settings.importFolder = File(file, "sub").path }
                assertEquals("import", settings.importFolder)
                settings.importFolder = "elsewhere/nested"
                assertEquals(File(store.location, "elsewhere/nested").absolutePath, settings.resolvedImportFolder)
            }
        } finally {
            file.delete()
        }
    }
}
