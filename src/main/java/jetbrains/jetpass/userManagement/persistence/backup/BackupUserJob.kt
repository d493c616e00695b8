package jetbrains.jetpass.userManagement.persistence.backup

import java.io.BufferedOutputStream
import java.io.File
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import jetbrains.exodus.backup.BackupBean
import jetbrains.exodus.backup.BackupFile
import jetbrains.jetpass.api.settings.BackupSettings
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.userJob.UserJob
import jetbrains.jetpass.userManagement.userJob.UserJobProcessor

import mu.KLogging

import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream

/**
 * Writes one archive (zip or tar.gz) of the files of every backupable into folder, named
 * "<namePrefix><time>.<type>", then deletes filesToRemove. The id is fixed, so at most one backup
 * is queued or running at a time.
 */
class BackupUserJob(
    private val backup: BackupBean,
    private val folder: File,
    private val namePrefix: String?,
    private val zip: Boolean,
    private val filesToRemove: List<File>
) : UserJob(ID) {

    override fun execute() {
        val type = if (zip) BackupSettings.ArchiveType.ZIP else BackupSettings.ArchiveType.TAR_GZ
        // A null prefix gives a name that starts with the time.
        val archive = File(folder, "${namePrefix.orEmpty()}${SimpleDateFormat(TIME_FORMAT).format(Date())}.${type.getName()}")
        val files = backup.getBackupFiles()
        try {
            BufferedOutputStream(archive.outputStream()).use { out ->
                if (zip) writeZip(out, files) else writeTarGz(out, files)
            }
        } catch (t: Throwable) {
            // A cancelled or failed backup leaves no partial archive behind.
            archive.delete()
            // Rethrown so the job still reports its failure.
            throw t
        }
        logger.info { "Backup ${archive.absolutePath} created with ${files.size} file(s)" }
        // Older archives are removed only once the new one is complete.
        filesToRemove.forEach {
            // A file that cannot be removed is only logged; the new archive stays.
            if (!it.delete()) logger.warn { "Cannot remove old backup ${it.absolutePath}" }
        }
    }

    private fun writeZip(out: OutputStream, files: List<BackupFile>) {
        val zipOut = ZipOutputStream(out)
        for (file in files) {
            // Cancellation is checked between files, so a file already started is copied whole.
            checkCancelled()
            zipOut.putNextEntry(ZipEntry(file.path))
            file.openStream().use { it.copyTo(zipOut) }
            zipOut.closeEntry()
        }
        // finish() writes the zip's central directory; the stream itself is closed by use in
        // execute.
        zipOut.finish()
    }

    private fun writeTarGz(out: OutputStream, files: List<BackupFile>) {
        val gzipOut = GZIPOutputStream(out)
        val tarOut = TarArchiveOutputStream(gzipOut).apply {
            // POSIX modes allow names over 100 characters and entries over 8 GiB, which plain tar
            // headers cannot hold.
            setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
            setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX)
        }
        for (file in files) {
            checkCancelled()
            // The header needs the size up front; closing the entry fails if the copied bytes
            // differ from it.
            tarOut.putArchiveEntry(TarArchiveEntry(file.path).apply { size = file.size })
            file.openStream().use { it.copyTo(tarOut) }
            tarOut.closeArchiveEntry()
        }
        tarOut.finish()
        // Tar is finished first, so its trailer is written into the gzip stream before gzip writes
        // its own.
        gzipOut.finish()
    }

    companion object : KLogging() {
        const val ID = "backup"
        private const val TIME_FORMAT = "yyyy-MM-dd-HH-mm-ss"

        val userJobProcessor by bean<UserJobProcessor>()

        @JvmStatic
        fun queue(backup: BackupBean, folder: File, namePrefix: String?, zip: Boolean, filesToRemove: List<File>) {
            // A backup already queued or running is kept, and this one is dropped.
            userJobProcessor.queueUserJob(BackupUserJob(backup, folder, namePrefix, zip, filesToRemove))
        }

        /**
         * The backup queued or running now, or null.
         */
        @JvmStatic
        fun get(): BackupUserJob? = userJobProcessor.getUserJob(ID) as? BackupUserJob
    }
}

