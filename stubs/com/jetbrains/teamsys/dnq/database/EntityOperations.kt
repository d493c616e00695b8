// Stand-in for the DNQ EntityOperations: only the members this project calls.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.toXd

object EntityOperations {
    /** Deletes an entity: through its entity class when its type is registered, else by removing it and its links. */
    @JvmStatic
    fun remove(e: Entity?) {
        if (e == null) return
        val transient = e as? TransientEntity
                ?: jetbrains.teamsys.dnq.runtime.util.DnqUtils.getCurrentTransientSession().newEntity(e)
        if (transient.isRemoved) return
        if (XdModel[transient.type] != null) {
            transient.toXd<XdEntity>().delete()
        } else {
            val session = TransientSessionImpl.of(transient)
            transient.linkNames.toList().forEach { transient.deleteLinks(it) }
            session.markRemoved(transient)
        }
    }
}
