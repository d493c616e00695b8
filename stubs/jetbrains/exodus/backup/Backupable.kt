// Stand-in for the jetbrains.exodus entity store (in memory): only the members this project calls.
package jetbrains.exodus.backup

import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream

/**
 * Something that hands files to a backup archive.
 */
interface Backupable {
    /** The files to archive, as they are now: each with its path inside the archive ('/'-separated). */
    fun getBackupFiles(): List<BackupFile>
}

/**
 * One file of a backup: its path inside the archive, its size in bytes and a way to read it.
 */
class BackupFile(val path: String, val size: Long, val openStream: () -> InputStream) {
    constructor(path: String, content: ByteArray) : this(path, content.size.toLong(), { ByteArrayInputStream(content) })
    constructor(path: String, file: File) : this(path, file.length(), { file.inputStream() })

    override fun toString(): String = "$path ($size bytes)"
}

/**
 * All that one backup archives: the files of every backupable, in order.
 */
class BackupBean(val backupables: List<Backupable>) : Backupable {
    override fun getBackupFiles(): List<BackupFile> = backupables.flatMap { it.getBackupFiles() }
}
