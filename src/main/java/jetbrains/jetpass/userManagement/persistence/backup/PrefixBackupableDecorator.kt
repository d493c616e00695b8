package jetbrains.jetpass.userManagement.persistence.backup

import java.io.File

import jetbrains.exodus.backup.Backupable

/**
 * Puts the files of decorated into the backup under prefix, e.g. "hub/<file>" for the store.
 */
class PrefixBackupableDecorator(val prefix: String, val decorated: Backupable) : Backupable {
    fun files(): List<Pair<String, File>> = decorated.backupFiles().map { (name, file) -> "$prefix/$name" to file }
}
