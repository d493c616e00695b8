// Stand-in for the jetbrains.exodus entity store (in memory): only the members this project calls.
package jetbrains.exodus.entitystore

import java.io.Serializable

interface EntityId : Comparable<EntityId>, Serializable {
    val typeId: Int
    val localId: Long
}

/**
 * The id of a stored entity. Its string form is "typeId-localId".
 */
class PersistentEntityId(override val typeId: Int, override val localId: Long) : EntityId {

    constructor(id: EntityId) : this(id.typeId, id.localId)

    override fun compareTo(other: EntityId): Int =
        if (typeId != other.typeId) typeId.compareTo(other.typeId) else localId.compareTo(other.localId)

    override fun equals(other: Any?): Boolean =
        other is EntityId && other.typeId == typeId && other.localId == localId

    override fun hashCode(): Int = 31 * typeId + localId.hashCode()

    override fun toString(): String = "$typeId-$localId"

    companion object {
        private const val serialVersionUID = 1L

        /** Parses the string form "typeId-localId". */
        @JvmStatic
        fun toEntityId(representation: String): EntityId {
            val dash = representation.indexOf('-')
            require(dash > 0) { "Invalid entity id: $representation" }
            return PersistentEntityId(representation.substring(0, dash).toInt(), representation.substring(dash + 1).toLong())
        }
    }
}
