/*
 * Models a change to a composite field as a set of nested field changes. It builds the stored
 * aggregation change from each child's own change, merges with another aggregation recursively,
 * and prints its children as an indented tree. The scalar factory keys merges by field name only,
 * while the vector factory adds the target's entity id.
 */
package jetbrains.jetpass.userManagement.persistence.event.change

import jetbrains.jetpass.userManagement.persistence.dnq.event.XdAggregationChange
import kotlinx.dnq.XdEntity
import mu.KLogging

class AggregationChangeData(
    fieldName: String, val targetID: String?, fieldType: String?,
    descriptors: Iterable<FieldChangeData>
) : FieldChangeData(fieldName, fieldType) {
    /**
     * Converting to a set drops duplicate descriptors, as judged by their equals, before any
     * merge, print or erase.
     */
    val children: Set<FieldChangeData> = descriptors.toSet()

    override fun createFieldChange() = XdAggregationChange.new(fieldName, children.map { it.createFieldChange() })

    /**
     * With a target id T the key becomes "T:roles" instead of "roles", so changes to one field on
     * different targets keep separate merge ids.
     */
    override fun getMergeID() = if (targetID != null) "$targetID:$fieldName" else fieldName

    override fun merge(that: FieldChangeData): FieldChangeData = when (that) {
        is AggregationChangeData -> {
            logger.debug { "Found conflicting field change $fieldName. Aggregation vs Aggregation -> Merge" }
            val merged = mergeRecursively(this.children.asSequence(), that.children.asSequence())
            AggregationChangeData(fieldName, targetID, fieldType, merged)
        }
        is LinkChangeData -> {
            logger.debug { "Found conflicting field change $fieldName. Aggregation vs Link -> Aggregation" }
            // Against a link change the aggregation wins and the link change is dropped, and any
            // other kind also leaves this change as it is.
            this
        }
        else -> this
    }

    override fun <A : Appendable> print(appendable: A, indent: Int): A {
        var result = super.print(appendable, indent)
        for (child: FieldChangeData in children) {
            result.append('\n')
            child.print(result, indent + 1)
        }
        return result
    }

    override fun erase(eraseValue: (Comparable<*>) -> Comparable<*>) =
            AggregationChangeData(fieldName, targetID, fieldType, children.map { it.erase(eraseValue) })

    companion object : KLogging() {
        private const val serialVersionUID = 42L

        @JvmStatic
        fun scalar(fieldName: String, target: XdEntity, descriptors: Iterable<FieldChangeData>) =
            AggregationChangeData(fieldName, null, target.entity.type, descriptors)

        @JvmStatic
        fun vector(fieldName: String, target: XdEntity, descriptors: Iterable<FieldChangeData>) =
            AggregationChangeData(fieldName, target.entityId.toString(), target.entity.type, descriptors)
    }
}
