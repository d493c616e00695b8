/*
 * Starts the application twice on one temporary data folder. The first start must create the root
 * singletons and record every non-repair migration, and the restart must keep the same singletons
 * and records without recording any migration again.
 */
package jetbrains.jetpass.service.api

import java.nio.file.Files

import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.migration.XdDatabaseMigration
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.migration.MigrationContainer

import kotlinx.dnq.query.size
import kotlinx.dnq.query.toList

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class JetPassApplicationTest {
    /**
     * Indexes 0 to 3 hold the uuids of the root service, the all-users group, the global project
     * and the guest. Index 4 holds the sorted names of the recorded migrations. assertNotNull
     * fails here if there is no guest.
     */
    private fun snapshot() = legacyTransactional(true) {
        listOf(XdRoots.rootService.uuid, XdRoots.rootUserGroup.uuid, XdRoots.globalProject.uuid, assertNotNull(XdRoots.guest).uuid,
                XdDatabaseMigration.all().toList().map { it.name }.sorted())
    }

    @Test
    fun `a new data folder gets the singletons and every migration, and a restart keeps them and applies none again`() {
        val folder = Files.createTempDirectory("jetpass").toFile()
        try {
            var application = JetPassApplication(folder).start()
            val first = snapshot()
            val container = application.context.getBean("jetPassMigrationContainer") as MigrationContainer
            // Repair migrations run on every start and are never recorded, so only the others are
            // expected in the store.
            val recorded = container.allMigrations.filter { !it.isRepairMigration }.map { it.name }.sorted()
            assertEquals(recorded, first[4])
            application.stop()

            application = JetPassApplication(folder).start()
            assertEquals(first, snapshot())
            // An equal count shows that the restart added no duplicate records.
            assertEquals(recorded.size, legacyTransactional(true) { XdDatabaseMigration.all().size() })
            assertTrue(recorded.all { container.isApplied(it) })
            application.stop()
        } finally {
            folder.deleteRecursively()
        }
    }
}
