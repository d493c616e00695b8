package jetbrains.jetpass.userManagement.persistence.backup

import java.io.File

import jetbrains.exodus.backup.BackupFile
import jetbrains.exodus.backup.Backupable

/**
 * Puts the files of folder (the configuration folder) into the backup, under prefix.
 */
class FolderBackupStrategy(val prefix: String, val folder: File) : Backupable {
    /**
     * Every file below folder, named "prefix/<path relative to folder>" with '/' separators. A
     * missing folder gives no files.
     */
    override fun getBackupFiles(): List<BackupFile> = folder.walkTopDown()
        .filter { it.isFile }
        .map { BackupFile("$prefix/${it.relativeTo(folder).invariantSeparatorsPath}", it) }
        .toList()
}
