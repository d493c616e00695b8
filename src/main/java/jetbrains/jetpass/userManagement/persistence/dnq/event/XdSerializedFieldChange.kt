/*
 * Stores a field change by serializing its whole descriptor with Java serialization into a blob,
 * and keeps the field name and type as separate string properties. The descriptor property
 * deserializes the blob again on each read.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.event

import java.io.ByteArrayInputStream
import java.io.Serializable
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.userManagement.persistence.event.change.FieldChangeData
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBlobProp
import kotlinx.dnq.xdStringProp
import org.apache.commons.lang.SerializationUtils

class XdSerializedFieldChange(entity: Entity) : XdFieldChange(entity) {
    companion object : XdNaturalEntityType<XdSerializedFieldChange>("SerializedFieldChange", SpringStoreContainer) {
        fun new(descriptor: FieldChangeData): XdSerializedFieldChange = new {
            this.fieldName = descriptor.fieldName
            this.fieldType = descriptor.fieldType
            // The cast throws ClassCastException when the descriptor is not Serializable, so new
            // accepts only serializable descriptors.
            this.data = ByteArrayInputStream(SerializationUtils.serialize(descriptor as Serializable))
        }
    }

    override var fieldType: String? by xdStringProp()

    var data by xdBlobProp()

    override val descriptor get() = SerializationUtils.deserialize(data) as FieldChangeData
}
