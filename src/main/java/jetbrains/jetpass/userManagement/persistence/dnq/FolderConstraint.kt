/*
 * Validates that a string property names a folder the process can create, and resolves such paths
 * to files. A property constraint calls check, which passes the value to isValid and, on failure,
 * throws a ConstraintsValidationException naming the property and carrying message. isValid and
 * getOrCreateFolder both resolve the path through getFolder, so placeholders and relative paths
 * behave the same in both. isValid walks up to the nearest existing ancestor, creates the missing
 * folders parent-first, then deletes them in reverse, leaving the disk as it found it.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import java.io.File

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.SimplePropertyValidationException
import jetbrains.exodus.entitystore.EntityStore
import jetbrains.mps.internal.collections.runtime.backports.LinkedList

import kotlin.reflect.KProperty1

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.util.getDBName

import org.springframework.util.SystemPropertyUtils

class FolderConstraint<XD : XdEntity>(entityType: XdEntityType<out XD>) {

    /**
     * Display text handed to SimplePropertyValidationException; callers may replace it after
     * construction.
     */
    var message = "is not a valid system folder"

    val entityType = entityType as XdEntityType<XD>

    fun check(xd: XD, property: KProperty1<XD, String?>, propertyValue: String?, persistentEntityStore: EntityStore) {
        if (!isValid(propertyValue, persistentEntityStore)) {
            val propertyName = property.getDBName(entityType)
            // The detailed text names the property by its database name and shows the rejected
            // value.
            val exceptionMessage = "" + propertyName + " should be valid folder but was " + propertyValue
            throw ConstraintsValidationException(
                    SimplePropertyValidationException(exceptionMessage, message, xd.entity as TransientEntity, propertyName)
            )
        }
    }

    // Tries to create the missing folders of the path and removes the created ones again
    private fun isValid(path: String?, persistentEntityStore: EntityStore): Boolean {
        // Null or empty paths pass, so an unset property is not rejected.
        if (path == null || path.isEmpty()) {
            return true
        }

        val foldersToCreateQueue = LinkedList<File>()
        var current: File? = getFolder(path, persistentEntityStore)
        while (current != null && !current.exists()) {
            // addFirst keeps the queue parent-first: for /data/a/b with only /data existing, the
            // queue ends as [a, b].
            foldersToCreateQueue.addFirst(current)
            current = current.parentFile
        }
        // Reaching null means no ancestor exists at all; an existing ancestor that is a regular
        // file cannot hold folders either.
        if (current == null || !current.isDirectory) {
            return false
        }

        var canCreate = true
        val createdFoldersStack = ArrayList<File>(foldersToCreateQueue.size)
        // Creation stops at the first mkdir failure, and only folders that were actually made are
        // recorded for removal.
        for (folder in foldersToCreateQueue) {
            canCreate = folder.mkdir()
            if (!canCreate) {
                break
            }
            createdFoldersStack.add(folder)
        }

        // Deleting from the end removes children before parents, since a folder can only be
        // deleted once it is empty.
        while (createdFoldersStack.isNotEmpty()) {
            val folder = createdFoldersStack.removeAt(createdFoldersStack.lastIndex)
            folder.delete()
        }

        return canCreate
    }

    fun getFolder(path: String, persistentEntityStore: EntityStore): File {
        // ${...} placeholders are replaced with system property values before the path is
        // interpreted.
        val resolvedPath = SystemPropertyUtils.resolvePlaceholders(path)
        val file = File(resolvedPath)
        return if (!file.isAbsolute) {
            // A relative path is taken under the entity store's location: "backups" with the store
            // at /var/db gives /var/db/backups.
            File(persistentEntityStore.location, resolvedPath)
        } else {
            file
        }
    }

    fun getOrCreateFolder(path: String, persistentEntityStore: EntityStore): File {
        val file = getFolder(path, persistentEntityStore)
        if (!file.exists()) {
            // mkdirs also creates any missing parent folders.
            file.mkdirs()
        }
        return file
    }
}
