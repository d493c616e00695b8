/*
 * Reference to a persisted entity that also carries a string id, which print adds in brackets
 * after the base output.
 */
package jetbrains.jetpass.userManagement.persistence.event.change

import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.PersistentEntityId

class IdEntityData(
    val id: String,
    presentation: String?,
    typeId: Int,
    entityId: EntityId
) : EntityData(presentation, typeId, entityId) {
    companion object {
        private const val serialVersionUID = 42L
    }

    override fun <A : Appendable> print(appendable: A, indent: Int): A = super.print(appendable, indent).apply { append("[$id]") }

    /**
     * Returns a new instance whose presentation is passed through eraseValue and turned into a
     * string, or stays null. The id and typeId are kept, and the entity id is rebuilt from typeId
     * and localId.
     */
    override fun erase(eraseValue: (Comparable<*>) -> Comparable<*>): IdEntityData {
        return IdEntityData(
            id,
            presentation?.let { eraseValue(it).toString() },
            typeId, PersistentEntityId(this.typeId, localId)
        )
    }
}
