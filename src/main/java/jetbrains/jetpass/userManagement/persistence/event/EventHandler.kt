/*
 * Base for handlers that turn one stored entity change into event data. Callers check isApplicable
 * first, then call handle.
 */
package jetbrains.jetpass.userManagement.persistence.event

import jetbrains.exodus.database.TransientEntityChange
import jetbrains.jetpass.userManagement.persistence.event.change.EventData

abstract class EventHandler {

    abstract fun isApplicable(change : TransientEntityChange) : Boolean

    /**
     * A new ChangesCollector is made on each call, so no collector state is carried from one
     * change to the next.
     */
    fun handle(change: TransientEntityChange, typeDescriptorManager: EventTypeDescriptorManager) = collectEventData(change, ChangesCollector(typeDescriptorManager))

    protected abstract fun collectEventData(change: TransientEntityChange, collector: ChangesCollector) : Sequence<EventData>
    /**
     * List of fields in which changes should be ignored
     */
    var ignoredFields = listOf<String>()
}
