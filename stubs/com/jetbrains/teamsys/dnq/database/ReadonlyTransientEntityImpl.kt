// Stand-in for the DNQ read-only snapshot entity: the state of an entity before a flush, as the listeners see it
// (hasChanges and the link diffs still work on it). Only the members this project calls.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.exodus.entitystore.PersistentEntity
import jetbrains.exodus.entitystore.ReadOnlyPersistentEntity
import java.io.ByteArrayInputStream
import java.io.InputStream

class ReadonlyTransientEntityImpl private constructor(
        private val change: FlushedChange?,
        private val source: ReadOnlyPersistentEntity?,
        val store: TransientEntityStore,
        @Suppress("UNUSED_PARAMETER") marker: Unit
) : TransientEntity {

    /** A snapshot over a read-only persistent entity. */
    @Suppress("UNUSED_PARAMETER")
    constructor(changesTracker: Any?, persistentEntity: ReadOnlyPersistentEntity, store: TransientEntityStore) :
            this(null, persistentEntity, store, Unit)

    internal constructor(change: FlushedChange, store: TransientEntityStore) : this(change, null, store, Unit)

    private val state: EntityState? get() = change?.oldState

    override val transientStore: TransientEntityStore get() = store

    override val id: EntityId get() = state?.id ?: source!!.id

    override val type: String get() = state?.type ?: source!!.type

    override val persistentEntity: PersistentEntity
        get() = source ?: throw UnsupportedOperationException("Snapshot $this has no persistent entity")

    override val isNew: Boolean get() = change?.record?.isNew == true

    override val isRemoved: Boolean get() = change?.record?.isRemoved == true

    override val isReadonly: Boolean get() = true

    override fun hasChanges(property: String): Boolean = change != null &&
            (property in change.changedProperties || property in change.addedLinks || property in change.removedLinks)

    override fun getOldValue(property: String): Any? = getProperty(property)

    private fun entities(ids: Set<EntityId>?): Set<TransientEntity> {
        val session = TransientSessionImpl.current(store)
        // An entity removed in the same flush is no longer in the database: its snapshot stands for it.
        return ids.orEmpty().mapTo(LinkedHashSet()) { id ->
            session.flushedChange(id)?.takeIf { it.record.isRemoved }?.let { ReadonlyTransientEntityImpl(it, store) }
                    ?: session.getEntity(id) as TransientEntity
        }
    }

    override fun getAddedLinks(name: String): Set<TransientEntity> = entities(change?.addedLinks?.get(name))

    override fun getRemovedLinks(name: String): Set<TransientEntity> = entities(change?.removedLinks?.get(name))

    override fun getProperty(propertyName: String): Comparable<*>? =
            if (source != null) source.getProperty(propertyName) else state!!.props[propertyName]

    override val propertyNames: List<String> get() = source?.propertyNames?.toList() ?: state!!.props.keys.toList()

    override fun getBlob(blobName: String): InputStream? =
            if (source != null) source.getBlob(blobName)
            else state!!.blobs[blobName]?.let { ByteArrayInputStream((it as String).toByteArray(Charsets.UTF_8)) }

    override fun getBlobString(blobName: String): String? =
            if (source != null) source.getBlobString(blobName) else state!!.blobs[blobName] as String?

    override val blobNames: List<String> get() = source?.blobNames?.toList() ?: state!!.blobs.keys.toList()

    private fun linkTargets(linkName: String): List<Entity> {
        if (source != null) return source.getLinks(linkName).toList()
        val session = TransientSessionImpl.current(store)
        return state!!.links[linkName].orEmpty().map { id ->
            try {
                session.getEntity(id)
            } catch (e: Exception) {
                TransientEntityImpl(id, "", store as TransientEntityStoreImpl)
            }
        }
    }

    override fun getLink(linkName: String): Entity? = linkTargets(linkName).firstOrNull()

    override fun getLinks(linkName: String): EntityIterable = EntityIterableBase { linkTargets(linkName) }

    override val linkNames: List<String> get() = source?.linkNames?.toList() ?: state!!.links.keys.toList()

    private fun readonly(): Nothing = throw UnsupportedOperationException("Snapshot entity $this is read-only")

    override fun setProperty(propertyName: String, value: Comparable<*>): Boolean = readonly()
    override fun deleteProperty(propertyName: String): Boolean = readonly()
    override fun setBlob(blobName: String, blob: InputStream) = readonly()
    override fun setBlobString(blobName: String, blobString: String): Boolean = readonly()
    override fun deleteBlob(blobName: String): Boolean = readonly()
    override fun setLink(linkName: String, target: Entity?): Boolean = readonly()
    override fun addLink(linkName: String, target: Entity): Boolean = readonly()
    override fun deleteLink(linkName: String, target: Entity): Boolean = readonly()
    override fun deleteLinks(linkName: String) = readonly()
    override fun delete(): Boolean = readonly()

    override fun equals(other: Any?): Boolean = other is Entity && other.id == id

    override fun hashCode(): Int = id.hashCode()

    override fun toString(): String = "$type[$id] (snapshot)"
}
