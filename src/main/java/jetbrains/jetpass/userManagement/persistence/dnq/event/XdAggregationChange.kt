/*
 * Stores a change to an association field as a persisted record that owns a list of nested field
 * changes, and turns that tree into a FieldChangeData value. The companion's new sets the field
 * name and attaches the given child changes. The descriptor getter asks each child for its own
 * descriptor, so nested aggregations yield a nested data tree.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.userManagement.persistence.event.change.AggregationChangeData
import jetbrains.jetpass.userManagement.persistence.event.change.FieldChangeData
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdChildren0_N

class XdAggregationChange(entity: Entity) : XdFieldChange(entity) {
    companion object : XdNaturalEntityType<XdAggregationChange>("JPAggregationChange", SpringStoreContainer) {
        fun new(fieldName: String, childChanges: List<XdFieldChange>): XdAggregationChange {
            return new {
                this.fieldName = fieldName
                this.childChanges.addAll(childChanges)
            }
        }
    }

    /**
     * Looks up the association end named by fieldName and reports the entity type on its opposite
     * side; any missing metadata along the chain gives null.
     */
    override val fieldType : String?
        get() = entityMetaData?.getAssociationEndMetaData(fieldName)?.oppositeEntityMetaData?.type

    /**
     * Children point back through XdFieldChange::parentChange, so each child change has at most
     * one owning aggregation.
     */
    val childChanges by xdChildren0_N<XdAggregationChange, XdFieldChange>(XdFieldChange::parentChange)

    override val descriptor : FieldChangeData
        get() {
            val nestedChanges = childChanges.asSequence().map { it.descriptor }.toList()
            return AggregationChangeData(fieldName, null, fieldType, nestedChanges)
        }
}
