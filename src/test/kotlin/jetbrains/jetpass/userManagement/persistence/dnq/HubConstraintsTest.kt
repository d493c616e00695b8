/*
 * Runs each invalid setting change in its own transaction through rejects, so the constraint
 * failure rolls that change back and the next case starts from the stored values. The valid
 * values, a From address with a display name, a six-field cron expression and an empty archive
 * type, commit together, and the cron expression reads back. The second test refuses a backup
 * folder that cannot be created under a regular file. It then shows that a relative folder
 * resolves under the store directory and that the check creates nothing on disk.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import java.io.File

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.jetpass.ModuleTest

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse

class HubConstraintsTest : ModuleTest() {
    /**
     * Expects the whole transaction, commit included, to end in ConstraintsValidationException.
     */
    private fun rejects(change: () -> Unit) {
        assertFailsWith<ConstraintsValidationException> { transaction { change() } }
    }

    @Test
    fun `a flush with an invalid value fails, and valid values pass`() {
        rejects { XdSMTPSettings.instance.protocol = "pigeon" }
        rejects { XdSMTPSettings.instance.from = "not an email" }
        rejects { XdBackupSettings.instance.cronExpression = "every day" }
        rejects { XdBackupSettings.instance.archiveType = "rar" }
        rejects { XdUser.new("bad login") }
        rejects { XdRoots.rootService.baseUrl = "::not a url" }
        transaction {
            XdSMTPSettings.instance.from = "\"Mail Robot\" <robot@example.com>"
            XdBackupSettings.instance.cronExpression = "0 0 3 * * ?"
            // An empty archive type passes, while "rar" above is refused.
            XdBackupSettings.instance.archiveType = ""
        }
        transaction { assertEquals("0 0 3 * * ?", XdBackupSettings.instance.cronExpression) }
    }

    @Test
    fun `a backup folder must be creatable, relative to the store, and the check leaves nothing behind`() {
        // A regular file cannot have children, so any folder below it cannot be made.
        val file = File(application.dataDirectory, "plain-file").apply { writeText("x") }
        assertFailsWith<ConstraintsValidationException> {
            transaction { XdBackupSettings.instance.backupFolder = File(file, "sub").path }
        }
        transaction { XdBackupSettings.instance.backupFolder = "backups/daily" }
        transaction {
            assertEquals("backups/daily", XdBackupSettings.instance.backupFolder)
            val folder = XdBackupSettings.folderConstraint.getFolder("backups/daily", it.store.persistentStore)
            // Example: "backups/daily" resolves to dataDirectory/store/backups/daily, against the
            // persistent store's location.
            assertEquals(File(File(application.dataDirectory, "store"), "backups/daily").absoluteFile, folder.absoluteFile)
            // Accepting and resolving the folder left no directory behind.
            assertFalse(folder.exists())
        }
    }
}
