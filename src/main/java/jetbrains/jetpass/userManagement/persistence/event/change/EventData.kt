/*
 * Holds one change event on a persisted entity: its event type, the target's id and entity type,
 * and the list of field changes, and turns it into a stored XdEvent. The shorter constructor takes
 * the entity type and uuid from the target object itself. merge folds a newer event into this
 * instance in place and returns it. print writes a tab-indented tree: a header line, then one line
 * per field change, sorted by field name.
 */
package jetbrains.jetpass.userManagement.persistence.event.change

import jetbrains.jetpass.api.APIVersion
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEventOwnerDescriptor
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEventType
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.util.entityType
import mu.KLogging
import org.apache.commons.lang.StringUtils
import org.joda.time.DateTime

class EventData(
    var type: XdEventType,
    targetType: XdEntityType<out XdUUIDObject>,
    val targetId: String,
    target: XdUUIDObject,
    var changes: List<FieldChangeData>,
    val ignoredSince: APIVersion? = null
) : Data(target.presentation, targetType.entityTypeId, target.entityId) {

    companion object : KLogging()

    /**
     * The cast drops the out-projection so the type can be used where an invariant
     * XdEntityType<XdUUIDObject> is needed; generics are erased, so nothing is checked at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    val targetType: XdEntityType<XdUUIDObject> = targetType as XdEntityType<XdUUIDObject>

    constructor(
        type: XdEventType,
        target: XdUUIDObject,
        changes: List<FieldChangeData>,
        ignoredSince: APIVersion? = null
    ) : this(
        type, target::class.entityType, target.uuid, target, changes, ignoredSince
    )

    /**
     * This method merges another EventData instance to this one.
     * NOTE: the other EventData instance should be the one added, not the old one!
     */
    fun merge(that: EventData): EventData {
        /**
         * A different entity type or target is only logged, and the merge still goes ahead.
         */
        if (this.typeId != that.typeId) {
            logger.warn { "Merged events '$presentation' and '${that.presentation}' have different entity types '$entityType <$typeId>' != '${that.entityType} <${that.typeId}>'" }
        }
        if (this.targetId != that.targetId) {
            logger.warn { "Merged events '$presentation' and '${that.presentation}' have different targets '$targetId' != '${that.targetId}'" }
        }
        /**
         * An UPDATE takes on the newer event's type, so UPDATE merged with a newer X becomes X;
         * any type other than UPDATE already here is kept.
         */
        if (this.type == XdEventType.UPDATE) this.type = that.type
        /**
         * This instance's changes come first, so for changes that share a merge ID, this one's
         * change is the receiver of merge.
         */
        changes = FieldChangeData.mergeRecursively(this.changes.asSequence(), that.changes.asSequence())

        return this
    }

    fun createEvent(descriptor: XdEventOwnerDescriptor?, timestamp: DateTime?): XdEvent {
        return XdEvent.new(
            this,
            descriptor,
            timestamp)
    }

    /**
     * Each change is printed one level deeper than the header, after a newline, so the output has
     * no trailing newline.
     */
    override fun <A : Appendable> print(appendable: A, indent: Int): A {
        appendable.append("${StringUtils.repeat("\t", indent)}${type.name}: ${entityType}[${this.targetId}]($presentation)")
        changes.sortedBy { it.fieldName }.forEach {
            appendable.append('\n')
            it.print(appendable, indent + 1)
        }
        return appendable
    }
}
