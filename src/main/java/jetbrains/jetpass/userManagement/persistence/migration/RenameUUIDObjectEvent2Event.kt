/*
 * Renames the stored entity type UUIDObjectEvent to the type name of XdEvent, but only when the
 * store still contains that type, so a later run does nothing.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import mu.KLogging

/**
 * Renames `UUIDObjectEvent` entities to `Event`.
 */
class RenameUUIDObjectEvent2Event : MigrationImpl() {

    /**
     * The store is read through a SpringUtils.bean() property delegate rather than being passed
     * in.
     */
    private val transientEntityStore: TransientEntityStore by SpringUtils.bean()

    override fun apply() {
        if (transientEntityStore.entityTypeExists("UUIDObjectEvent")) {
            logger.info("Start renaming persistent class UUIDObjectEvent->Event")
            transientEntityStore.renameEntityTypeRefactoring("UUIDObjectEvent", XdEvent.entityType)
            logger.info("Finish renaming persistent class UUIDObjectEvent->Event")
        }
    }

    companion object : KLogging()
}
