// Stand-in for the DNQ dispatch of entity listeners: the flush calls the listeners kept in the store's events
// multiplexer for the entity's type and its supertypes.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.IEntityListener
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EventsMultiplexer
import kotlinx.dnq.XdModel

internal object EntityListeners {
    private fun of(store: TransientEntityStoreImpl, entityType: String): List<IEntityListener<Entity>> {
        val multiplexer = store.getEventsMultiplexer() as? EventsMultiplexer ?: return emptyList()
        val types = XdModel[entityType]?.thisAndSuperNodes?.map { it.entityType.entityType }?.toList() ?: listOf(entityType)
        @Suppress("UNCHECKED_CAST")
        return types.flatMap { multiplexer.getListeners(it) }.filterIsInstance<IEntityListener<*>>() as List<IEntityListener<Entity>>
    }

    private fun updated(store: TransientEntityStoreImpl, changes: Set<TransientEntityChange>,
                        call: IEntityListener<Entity>.(old: Entity, current: Entity) -> Unit) {
        for (c in changes) {
            if (c.changeType == EntityChangeType.UPDATE) {
                of(store, c.transientEntity.type).forEach { it.call(c.snapshotEntity, c.transientEntity) }
            }
        }
    }

    fun beforeConstraints(store: TransientEntityStoreImpl, changes: Set<TransientEntityChange>) =
            updated(store, changes) { old, current -> updatedSyncBeforeConstraints(old, current) }

    fun afterConstraints(store: TransientEntityStoreImpl, changes: Set<TransientEntityChange>) =
            updated(store, changes) { old, current -> updatedSyncAfterConstraints(old, current) }

    fun flushed(store: TransientEntityStoreImpl, changes: Set<TransientEntityChange>) {
        for (c in changes) {
            val listeners = of(store, c.transientEntity.type)
            when (c.changeType) {
                EntityChangeType.ADD -> listeners.forEach { it.addedSync(c.transientEntity) }
                EntityChangeType.UPDATE -> listeners.forEach { it.updatedSync(c.snapshotEntity, c.transientEntity) }
                EntityChangeType.REMOVE -> listeners.forEach { it.removedSync(c.snapshotEntity) }
            }
        }
    }
}
