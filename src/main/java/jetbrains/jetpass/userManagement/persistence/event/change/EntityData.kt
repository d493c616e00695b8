/*
 * Entity reference data that can produce a copy of itself with its presentation text masked.
 */
package jetbrains.jetpass.userManagement.persistence.event.change

import java.io.Serializable

import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.PersistentEntityId

open class EntityData(presentation: String?, typeId: Int, entityId: EntityId) : Data(presentation, typeId, entityId), Serializable {

    open fun erase(eraseValue: (Comparable<*>) -> Comparable<*>): EntityData {
        val erased: String? = presentation?.let { eraseValue(it).toString() }
        // The copy is rebuilt from typeId and localId, so a negative localId carries over as the
        // new id's local part.
        return EntityData(erased, typeId, PersistentEntityId(typeId, localId))
    }

    companion object {
        private const val serialVersionUID = 42L
    }
}
