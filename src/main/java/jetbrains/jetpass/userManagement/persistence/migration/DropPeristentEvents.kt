/*
 * Clears stored event data. It drops the "JPResourceEvent" entity type, deletes every descriptor,
 * field-change, event and event-bundle entity, flushes the current session, then drops four more
 * entity types by name. Entities are deleted before their types are dropped.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdDescriptor
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdFieldChange
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdPersistentEventBundle
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.query.asSequence

class DropPeristentEvents : MigrationImpl() {
    /**
     * The store is resolved through the Spring bean delegate rather than passed in.
     */
    private val transientEntityStore: TransientEntityStore by SpringUtils.bean(null, false)

    override fun apply() {
        transientEntityStore.deleteEntityTypeRefactoring("JPResourceEvent")

        XdDescriptor.all().asSequence().forEach { it.delete() }
        XdFieldChange.all().asSequence().forEach { it.delete() }
        XdEvent.all().asSequence().forEach {
            // Each event's "author" links are removed first, and the entity is then deleted
            // through store refactoring calls rather than delete().
            transientEntityStore.deleteLinksRefactoring(it.entity, "author")
            transientEntityStore.deleteEntityRefactoring(it.entity)
        }
        XdPersistentEventBundle.all().asSequence().forEach { it.delete() }

        // Flushing commits these deletions before the type-level drops below run.
        DnqUtils.getCurrentTransientSession().flush()

        transientEntityStore.deleteEntityTypeRefactoring("FieldChange")
        transientEntityStore.deleteEntityTypeRefactoring("Descriptor")
        transientEntityStore.deleteEntityTypeRefactoring("Event")
        transientEntityStore.deleteEntityTypeRefactoring("PersistentEventBundle")

    }
}
