// Stand-in for the DNQ session layer: the per-entity record of a session's uncommitted changes (not named by the
// project; the transient entities and the flush read it).
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.entitystore.EntityId

/** The uncommitted changes of one entity in one session, laid over the persistent state. */
class ChangeRecord(val id: EntityId, val type: String) {
    var isNew = false
    var isRemoved = false
    /** New property values; null means deleted. */
    val props = LinkedHashMap<String, Comparable<*>?>()
    /** New blob values (ByteArray or String); null means deleted. */
    val blobs = LinkedHashMap<String, Any?>()
    /** Full new target sets of the changed links. */
    val links = LinkedHashMap<String, LinkedHashSet<EntityId>>()
    /** Bumped on every change; beforeFlush runs again for an entity changed since its last call. */
    var version = 0

    val isEmpty: Boolean get() = !isNew && !isRemoved && props.isEmpty() && blobs.isEmpty() && links.isEmpty()
}

/** A copy of an entity's stored state, kept for read-only snapshots. */
class EntityState(
        val id: EntityId,
        val type: String,
        val props: Map<String, Comparable<*>>,
        val blobs: Map<String, Any>,
        val links: Map<String, List<EntityId>>
)

/** What a flush wrote for one entity: its state before, and what changed. */
class FlushedChange(
        val record: ChangeRecord,
        val oldState: EntityState,
        val changedProperties: Set<String>,
        val addedLinks: Map<String, Set<EntityId>>,
        val removedLinks: Map<String, Set<EntityId>>
)
