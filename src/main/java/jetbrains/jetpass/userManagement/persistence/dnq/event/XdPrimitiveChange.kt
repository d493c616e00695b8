/*
 * Records one primitive property change as a field change whose old and new values are stored as
 * raw entity properties, not as declared delegates. The setters are private, so the values are
 * written only through the factory and read back as Comparable. The descriptor combines them with
 * a field type looked up from entityMetaData.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.event

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.SimplePropertyMetaDataImpl
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.userManagement.persistence.event.change.FieldChangeData
import jetbrains.jetpass.userManagement.persistence.event.change.PropertyChangeData
import kotlinx.dnq.XdNaturalEntityType

class XdPrimitiveChange(entity: Entity) : XdFieldChange(entity) {
    companion object : XdNaturalEntityType<XdPrimitiveChange>("JPPrimitiveChange", SpringStoreContainer) {
        /**
         * These names are the keys for the raw properties, so renaming them would hide values
         * already stored under the old keys.
         */
        private const val OLD_VALUE_FIELD_NAME = "oldValue"
        private const val NEW_VALUE_FIELD_NAME = "newValue"

        fun new(
                fieldName: String,
                oldValue: Comparable<*>?,
                newValue: Comparable<*>?
        ): XdPrimitiveChange = new {
            this.fieldName = fieldName
            this.oldValue = oldValue
            this.newValue = newValue
        }
    }

    var oldValue: Comparable<*>?
        get() = PrimitiveAssociationSemantics.get(entity, OLD_VALUE_FIELD_NAME, Comparable::class.java, null)
        private set(value) = PrimitiveAssociationSemantics.set(entity, OLD_VALUE_FIELD_NAME, value)

    var newValue: Comparable<*>?
        get() = PrimitiveAssociationSemantics.get(entity, NEW_VALUE_FIELD_NAME, Comparable::class.java, null)
        private set(value) = PrimitiveAssociationSemantics.set(entity, NEW_VALUE_FIELD_NAME, value)

    override val fieldType: String?
        get() {
            // The type is null when there is no metadata, no property for fieldName, or a property
            // that is not a SimplePropertyMetaDataImpl.
            val propertyMetaData = entityMetaData?.getPropertyMetaData(fieldName) as? SimplePropertyMetaDataImpl
            return propertyMetaData?.primitiveTypeName
        }

    override val descriptor: FieldChangeData get() = PropertyChangeData(fieldName, fieldType, oldValue, newValue)
}
