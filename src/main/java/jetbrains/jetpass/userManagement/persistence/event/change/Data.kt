/*
 * Identifies an entity by type id and local id, with an optional presentation text, for change
 * events that can be serialized. The target and entityType getters resolve against the current
 * session, so they need an open transaction, while fullId and print work from the stored numbers
 * alone.
 */
package jetbrains.jetpass.userManagement.persistence.event.change

import java.io.Serializable

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

import org.apache.commons.lang.StringUtils

abstract class Data(val presentation: String?, typeId: Int, val entityId: EntityId) : Serializable {

    val typeId: Int
    val localId: Long
    val target: Entity?
        get() {
            // Ids marked negative in init name an entity of another type, so no lookup is tried
            // for them.
            if (localId < 0) return null
            val session = DnqUtils.getCurrentTransientSession()
            return try {
                session.getEntity(PersistentEntityId(typeId, localId))
            } catch (ex: EntityRemovedInDatabaseException) {
                null
            }
        }

    val fullId: String
        get() = "$typeId:$localId"

    val entityType: String
        get() {
            val txn: PersistentStoreTransaction = DnqUtils.getCurrentPersistentSession() as PersistentStoreTransaction
            val store = txn.store
            return store.getEntityType(txn, typeId)
        }

    init {
        this.typeId = typeId
        // A negative local id marks an entity id whose type differs from typeId
        this.localId = if (typeId == entityId.typeId) entityId.localId else -1 - entityId.localId
    }

    override fun toString(): String {
        return print(StringBuilder(), 0).toString()
    }

    open fun <A : Appendable> print(appendable: A, indent: Int): A {
        val offset = StringUtils.repeat("\t", indent)
        // Each indent level adds one tab, so a type 3, local 17 entity at indent 1 prints as a tab
        // followed by "3-17".
        appendable.append("$offset$typeId-$localId")
        if (presentation != null && presentation.isNotEmpty()) {
            appendable.append("($presentation)")
        }
        return appendable
    }

    companion object {
        private const val serialVersionUID = 42L
    }
}
