// Stand-in for the DNQ transient entities: an entity is its id and store; every read and write goes through the
// current session of the thread, so an entity may be held across transactions. Only the members this project calls.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.exodus.entitystore.PersistentEntity
import java.io.InputStream

open class TransientEntityImpl(
        private val entityId: EntityId,
        private val entityType: String,
        private val storeOrNull: TransientEntityStoreImpl?
) : TransientEntity {

    companion object {
        /** An entity outside any store, used to read the property delegates of the entity classes. */
        fun dummy(id: EntityId): TransientEntityImpl = TransientEntityImpl(id, "", null)
    }

    override val transientStore: TransientEntityStore get() = storeOrNull ?: throw IllegalStateException("Dummy entity")

    private val session: TransientSessionImpl get() = TransientSessionImpl.current(transientStore)

    override val id: EntityId get() = entityId

    override val type: String get() = entityType

    override val persistentEntity: PersistentEntity
        get() = session.persistent(entityId) as PersistentEntity? ?: throw IllegalStateException("$this is removed")

    override val isNew: Boolean get() = session.isNew(entityId)

    override val isRemoved: Boolean get() = session.isRemoved(entityId)

    override val isReadonly: Boolean get() = false

    override fun hasChanges(property: String): Boolean = session.hasChanges(this, property)

    override fun getOldValue(property: String): Any? = session.getOldValue(this, property)

    override fun getAddedLinks(name: String): Set<TransientEntity> = session.getAddedLinks(this, name)

    override fun getRemovedLinks(name: String): Set<TransientEntity> = session.getRemovedLinks(this, name)

    override fun getProperty(propertyName: String): Comparable<*>? = session.getProperty(this, propertyName)

    override fun setProperty(propertyName: String, value: Comparable<*>): Boolean = session.setProperty(this, propertyName, value)

    override fun deleteProperty(propertyName: String): Boolean = session.setProperty(this, propertyName, null)

    override val propertyNames: List<String> get() = session.propertyNames(this)

    override fun getBlob(blobName: String): InputStream? = session.getBlob(this, blobName)

    override fun getBlobString(blobName: String): String? = session.getBlobString(this, blobName)

    override fun setBlob(blobName: String, blob: InputStream) = session.setBlob(this, blobName, blob)

    override fun setBlobString(blobName: String, blobString: String): Boolean {
        session.setBlob(this, blobName, blobString)
        return true
    }

    override fun deleteBlob(blobName: String): Boolean {
        session.setBlob(this, blobName, null)
        return true
    }

    override val blobNames: List<String> get() = session.blobNames(this)

    override fun getLink(linkName: String): Entity? = session.getLink(this, linkName)

    override fun getLinks(linkName: String): EntityIterable = EntityIterableBase { session.getLinks(this, linkName) }

    override fun setLink(linkName: String, target: Entity?): Boolean = session.setLink(this, linkName, target)

    override fun addLink(linkName: String, target: Entity): Boolean = session.addLink(this, linkName, target)

    override fun deleteLink(linkName: String, target: Entity): Boolean = session.deleteLink(this, linkName, target)

    override fun deleteLinks(linkName: String) = session.deleteLinks(this, linkName)

    override val linkNames: List<String> get() = session.linkNames(this)

    override fun delete(): Boolean {
        EntityOperations.remove(this)
        return true
    }

    override fun equals(other: Any?): Boolean = other is Entity && other.id == entityId

    override fun hashCode(): Int = entityId.hashCode()

    override fun toString(): String = "$entityType[$entityId]"
}
