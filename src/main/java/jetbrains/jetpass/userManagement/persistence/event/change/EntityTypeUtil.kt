/*
 * Looks up the numeric store id of a DNQ entity type within the current transaction, and creates
 * that id when the type has none yet.
 */
package jetbrains.jetpass.userManagement.persistence.event.change

import com.jetbrains.teamsys.dnq.database.TransientSessionImpl

import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

import kotlinx.dnq.XdEntityType

val XdEntityType<*>.entityTypeId: Int
    get() = run {
        (DnqUtils.getCurrentTransientSession() as TransientSessionImpl).addChangeAndRun { false }
        val txn = DnqUtils.getCurrentPersistentSession() as PersistentStoreTransaction
        txn.store.getEntityTypeId(txn, entityType, true)
    }
