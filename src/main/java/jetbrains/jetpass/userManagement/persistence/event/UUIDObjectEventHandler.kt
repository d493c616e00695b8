/*
 * Turns changes to UUID-identified entities into event data, leaving out history UUIDs, default
 * roles, project teams and projects. isApplicable filters by the type of the change's snapshot
 * entity. collectEventData then asks the collector for field changes, skipping ignoredFields, and
 * emits a single event only when some field changed. The event type comes from the entity change
 * type.
 */
package jetbrains.jetpass.userManagement.persistence.event

import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdHistoryUUID
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEventType
import jetbrains.jetpass.userManagement.persistence.event.change.EventData

import kotlin.sequences.Sequence
import kotlin.sequences.emptySequence
import kotlin.sequences.sequenceOf

import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

open class UUIDObjectEventHandler : EventHandler() {
    override fun isApplicable(change: TransientEntityChange): Boolean {
        val xd: XdEntity = change.snapshotEntity.toXd()
        // Accepts UUID objects unless they are one of the four listed types, which this handler
        // never reports.
        return xd is XdUUIDObject && xd !is XdHistoryUUID && xd !is XdDefaultRole && xd !is XdProjectTeam && xd !is XdProject
    }

    override fun collectEventData(change: TransientEntityChange, collector: ChangesCollector): Sequence<EventData> {
        val fieldChanges = collector.getFieldChanges(change, ignoredFields)

        // An empty change list yields no event, so a change that touches only ignored fields
        // produces nothing.
        return if (fieldChanges.isNotEmpty()) {
            sequenceOf(
                EventData(
                    change.changeType.asEventType(),
                    change.getTarget<XdUUIDObject>(),
                    fieldChanges)
            )
        } else emptySequence()
    }

    /**
     * Maps the change kind to the event kind; any other value throws IllegalArgumentException
     * instead of producing an event.
     */
    protected fun EntityChangeType.asEventType(): XdEventType =
        when (this) {
            EntityChangeType.ADD -> XdEventType.CREATE
            EntityChangeType.UPDATE -> XdEventType.UPDATE
            EntityChangeType.REMOVE -> XdEventType.REMOVE
            else -> throw IllegalArgumentException("Unknown change type")
        }
}
