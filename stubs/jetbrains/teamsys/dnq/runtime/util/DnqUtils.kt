// Stand-in for the DNQ runtime DnqUtils: only the members this project calls.
package jetbrains.teamsys.dnq.runtime.util

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.StoreTransaction
import kotlinx.dnq.XdModel

object DnqUtils {
    /** The stores whose sessions DnqUtils looks at; a store registers itself when it begins a session. */
    internal val stores: MutableSet<TransientEntityStoreImpl> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    @JvmStatic
    fun getCurrentTransientSession(): TransientStoreSession =
            stores.asSequence().mapNotNull { it.threadSession }.firstOrNull()
                    ?: throw IllegalStateException("No current transient session")

    @JvmStatic
    fun getCurrentPersistentSession(): StoreTransaction =
            (getCurrentTransientSession() as TransientSessionImpl).persistentTransaction

    /** Whether the entity's type is the given type or one of its subtypes. */
    @JvmStatic
    fun _instanceOf(e: Entity?, type: String): Boolean {
        if (e == null) return false
        val node = XdModel[e.type] ?: return e.type == type
        return node.thisAndSuperNodes.any { it.entityType.entityType == type }
    }
}
