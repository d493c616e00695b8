/*
 * Persists the application's backup settings as a singleton entity and starts backups from them.
 * backup gathers the entity store, the configuration folder and any Backupable beans from Spring
 * into one BackupBean, picks old archives to prune, and queues a BackupUserJob. listBackups finds
 * existing archives by name prefix and archive suffix, and backup relies on it to choose what to
 * prune. Folder paths are checked and resolved through the shared folderConstraint.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import java.io.File
import java.io.IOException
import jetbrains.exodus.backup.Backupable
import jetbrains.exodus.backup.BackupBean
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.jetpass.api.settings.BackupSettings
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.backup.BackupUserJob
import jetbrains.jetpass.userManagement.persistence.backup.FolderBackupStrategy
import jetbrains.jetpass.userManagement.persistence.backup.PrefixBackupableDecorator
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.simple.min
import mu.KotlinLogging
import org.apache.commons.io.FileUtils
import org.apache.commons.io.filefilter.AndFileFilter
import org.apache.commons.io.filefilter.HiddenFileFilter
import org.apache.commons.io.filefilter.IOFileFilter
import org.apache.commons.io.filefilter.PrefixFileFilter
import org.apache.commons.io.filefilter.SuffixFileFilter

class XdBackupSettings(entity: Entity) : XdSettings(entity, XdBackupSettings.TYPE) {
     var _backupFolder by xdStringProp(dbName = "backupFolder")
     var namePrefix by xdStringProp()
     var archiveType by xdStringProp { archiveType() }
     var cronExpression by xdStringProp { cron() }
     /**
      * Zero turns off pruning in backup; negative values are rejected.
      */
     var countToKeep by xdIntProp { min(0) }

    /**
     * Falls back to DEFAULT_BACKUP_FOLDER while the stored value is null, so reset restores the
     * default.
     */
    var backupFolder : String
        get() { return _backupFolder ?: DEFAULT_BACKUP_FOLDER }
        set(value) {
            // The value is checked before it is stored, so a rejected folder never reaches
            // _backupFolder.
            folderConstraint.check(this, XdBackupSettings::_backupFolder, value, storeContainer.store.persistentStore)
            _backupFolder = value
        }

    /**
     * Gives the canonical path, or null with a logged warning if resolving it throws IOException.
     */
    val resolvedBackupFolder : String? get() {
        return try {
            folderConstraint.getFolder(backupFolder, storeContainer.store.persistentStore).canonicalPath
        } catch (ex: IOException) {
            logger.warn(ex) { "Cannot resolve backup folder" }
            null
        }
    }

    override fun reset() {
        namePrefix = "hub-backup-"
        archiveType = BackupSettings.ArchiveType.TAR_GZ.getName()
        _backupFolder = null
        cronExpression = null
        countToKeep = 0
    }

    fun backup(targetVersion: String?) {
        val confPath = jetPass.confDirectoryPath
        val backupables = ArrayList<Backupable>(2)

        val store = persistentEntityStore
        // 1.0 targets take the store without the hub folder prefix
        if (targetVersion != null && targetVersion.startsWith("1.0")) {
            backupables.add(store)
        } else {
            backupables.add(PrefixBackupableDecorator(HUB_BACKUP_FOLDER_NAME, store))
        }
        // The conf folder is added only when a configuration path is set.
        if (!confPath.isNullOrEmpty()) {
            backupables.add(FolderBackupStrategy(CONF_FOLDER_NAME, File(confPath)))
        }

        backupables.addAll(externalBackupables)

        // Sorts oldest first and keeps the newest countToKeep-1, because the queued backup adds
        // one more. With countToKeep 3 and 5 archives, dropLast(2) marks the 3 oldest for removal,
        // leaving 2 plus the new one. With countToKeep 1, every existing archive is marked.
        val filesToRemove = countToKeep.let {
            if (it > 0) {
                listBackups().sortedBy(File::lastModified).dropLast(it - 1)
            } else {
                emptyList()
            }
        }

        // The ZIP flag is true only when archiveType names the ZIP type.
        BackupUserJob.queue(BackupBean(backupables), folderConstraint.getOrCreateFolder(backupFolder, store), namePrefix, BackupSettings.ArchiveType.getType(archiveType) == BackupSettings.ArchiveType.ZIP, filesToRemove)
    }

    fun listBackups(): List<File> {
        val folder = folderConstraint.getFolder(backupFolder, storeContainer.store.persistentStore)
        return if (folder.exists()) {
            val accepted = BackupSettings.ArchiveType.values()
            // Matches visible files whose names start with namePrefix and end with any archive
            // type name. The null directory filter keeps subfolders out of the search.
            FileUtils.listFiles(folder, AndFileFilter(listOf<IOFileFilter>(HiddenFileFilter.VISIBLE, PrefixFileFilter(namePrefix), SuffixFileFilter(accepted.map { it.getName() }))), null)
                            ?.asSequence()
                            ?.filterIsInstance<File>()
                            ?.toList() ?: emptyList()
        } else {
            emptyList()
        }
    }

    companion object : XdSingletonSettingsEntityType<XdBackupSettings>("ApplicationBackupSettings") {
        override val TYPE = "backup"
        val DEFAULT_BACKUP_FOLDER = "\${user.home}/.jetpass/backup"
        val HUB_BACKUP_FOLDER_NAME = "hub"
        val CONF_FOLDER_NAME = "conf"

        val folderConstraint = FolderConstraint(this)

        /**
         * True while BackupUserJob holds a current job.
         */
        val isInProgress: Boolean get() { return BackupUserJob.get() != null }
    }
}

/**
 * Each of these is looked up from the Spring context through the SpringUtils.bean delegate.
 */
private val jetPass : JetPassMainApp by SpringUtils.bean()
private val persistentEntityStore : PersistentEntityStore by SpringUtils.bean()
private val externalBackupables by SpringUtils.bean<List<Backupable>>()
private val logger = KotlinLogging.logger {}
