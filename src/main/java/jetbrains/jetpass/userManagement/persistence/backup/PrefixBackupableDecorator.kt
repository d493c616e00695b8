package jetbrains.jetpass.userManagement.persistence.backup

import jetbrains.exodus.backup.BackupFile
import jetbrains.exodus.backup.Backupable

/**
 * Puts the files of decorated into the backup under prefix, e.g. "hub/<file>" for the store.
 */
class PrefixBackupableDecorator(val prefix: String, val decorated: Backupable) : Backupable {
    /**
     * The path gets the prefix, e.g. "a.xd" under "hub" becomes "hub/a.xd"; size and stream pass
     * through as they are.
     */
    override fun getBackupFiles(): List<BackupFile> = decorated.getBackupFiles().map { BackupFile("$prefix/${it.path}", it.size, it.openStream) }
}
