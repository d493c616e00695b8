/*
 * Reports a change to a child entity as an UPDATE event on its parent. collectEventData asks the
 * subclass for the child's parent and field name, gathers the child's field changes from the
 * collector, and wraps them as one scalar or vector aggregation field of the parent. A change with
 * no collected field changes produces no event.
 */
package jetbrains.jetpass.userManagement.persistence.event

import jetbrains.exodus.database.TransientEntityChange
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEventType
import jetbrains.jetpass.userManagement.persistence.event.change.AggregationChangeData
import jetbrains.jetpass.userManagement.persistence.event.change.EventData
import jetbrains.jetpass.userManagement.persistence.event.change.FieldChangeData
import kotlin.sequences.Sequence
import kotlin.sequences.emptySequence
import kotlin.sequences.sequenceOf
import kotlinx.dnq.XdEntity

abstract class AggregationEventHandler<Parent: XdUUIDObject, Child: XdEntity> : EventHandler() {
    abstract fun getParent(child: Child): Parent
    abstract fun getFieldName(child: Child): String
    /**
     * Picks AggregationChangeData.scalar when true and vector when false.
     */
    abstract val isFieldScalar: Boolean

    override fun collectEventData(change: TransientEntityChange, collector: ChangesCollector): Sequence<EventData> {
        val target = change.getTarget<Child>()
        val parent = getParent(target)
        val fieldName = getFieldName(target)
        val childFields = getFieldChanges(collector, change)
        return when {
            // An empty list yields an empty sequence, so a child change whose fields are all
            // filtered out raises no parent event.
            childFields.isNotEmpty() -> {
                val parentField = if (isFieldScalar) {
                    AggregationChangeData.scalar(fieldName, target, childFields)
                } else {
                    AggregationChangeData.vector(fieldName, target, childFields)
                }
                sequenceOf(EventData(XdEventType.UPDATE, parent, listOf(parentField)))
            }
            else -> emptySequence()
        }
    }

    /**
     * Open so subclasses can supply their own field changes; the default passes ignoredFields to
     * the collector.
     */
    protected open fun getFieldChanges(collector: ChangesCollector, change: TransientEntityChange): List<FieldChangeData> {
        return collector.getFieldChanges(change, ignoredFields)
    }
}
