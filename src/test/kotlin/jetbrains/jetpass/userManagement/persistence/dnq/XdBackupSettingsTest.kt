/*
 * The first test shows that a bad backup folder, archive type, cron expression or negative count
 * each fails. It also shows that the refused folder leaves the stored default in place. The second
 * test seeds two old prefixed archives and one unrelated zip, configures ZIP with two to keep, and
 * runs a backup, waiting for it to finish. It expects the oldest archive to be pruned and the
 * store's data file, holding a marker service name, to sit under hub/ in the new archive. With a
 * changed name prefix and a target version, the data file instead sits at the archive root.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.jetpass.ModuleTest
import jetbrains.jetpass.api.settings.BackupSettings

import org.junit.jupiter.api.Test

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class XdBackupSettingsTest : ModuleTest() {

    @Test
    fun `the backup folder, archive type, schedule and count are checked`() {
        val file = Files.createTempFile("jetpass", ".txt").toFile()
        try {
            transaction {
                // The assignment itself throws inside the open transaction, and the folder keeps
                // its default value.
                assertFailsWith<ConstraintsValidationException> { XdRoots.backupSettings.backupFolder = File(file, "sub").path }
                assertEquals(XdBackupSettings.DEFAULT_BACKUP_FOLDER, XdRoots.backupSettings.backupFolder)
            }
        } finally {
            file.delete()
        }
        // Each wrong setter gets its own transaction, so one rejection cannot affect the next.
        for (wrong in listOf<XdBackupSettings.() -> Unit>({ archiveType = "rar" }, { cronExpression = "every day" }, { countToKeep = -1 })) {
            assertFailsWith<ConstraintsValidationException> { transaction { XdRoots.backupSettings.wrong() } }
        }
    }

    @Test
    fun `a backup archives the store's data under hub and prunes the oldest archives beyond the count to keep`() {
        val folder = File(application.dataDirectory, "backups").apply { mkdirs() }
        // Modification times of 1000 and 2000 ms make old1 the oldest; with two to keep, the new
        // archive pushes it out.
        val old = (1..2).map { File(folder, "hub-backup-old$it.zip").apply { writeText("old"); setLastModified(it * 1000L) } }
        // Lacking the hub-backup- prefix, this zip is never listed and never counted for pruning.
        File(folder, "other.zip").writeText("other")
        transaction {
            XdService.new("backed-up", "Backed up service marker")
            XdRoots.backupSettings.apply {
                backupFolder = folder.path
                archiveType = BackupSettings.ArchiveType.ZIP.getName()
                countToKeep = 2
            }
        }
        transaction { assertEquals(old.toSet(), XdRoots.backupSettings.listBackups().toSet()) }
        val backups = backup(null)
        assertFalse(old[0].exists())
        assertEquals(2, backups.size)
        // The archive that is not old2 is the one just made; ISO-8859-1 decoding lets the marker
        // name be searched in the binary data.
        assertTrue(storeData(backups.single { it != old[1] }, "hub/").contains("Backed up service marker"))

        // Listing now goes by the new prefix, so the next backup returns only the archive just
        // made.
        transaction { XdRoots.backupSettings.namePrefix = "legacy-" }
        assertTrue(storeData(backup("1.0.1").single(), "").contains("Backed up service marker"))
    }

    /**
     * Starts a backup in a transaction, polls isInProgress every 50 ms for up to 30 s, asserts it
     * finished, and lists the archives.
     */
    private fun backup(targetVersion: String?): List<File> {
        transaction { XdRoots.backupSettings.backup(targetVersion) }
        val deadline = System.currentTimeMillis() + 30_000
        while (XdBackupSettings.isInProgress && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertFalse(XdBackupSettings.isInProgress)
        return transaction { XdRoots.backupSettings.listBackups() }
    }

    /**
     * Reads the store's data file at prefix inside the archive and maps each byte to one
     * character, so text stored in it can be found with contains.
     */
    private fun storeData(archive: File, prefix: String) = ZipFile(archive).use { zip ->
        val entry = zip.getEntry(prefix + PersistentEntityStoreImpl.DATA_FILE_NAME)
        zip.getInputStream(entry).readBytes().toString(Charsets.ISO_8859_1)
    }
}
