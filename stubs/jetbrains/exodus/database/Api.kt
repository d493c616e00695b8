// Stand-in for the DNQ session layer interfaces (jetbrains.exodus.database): only the members this project calls,
// plus the few the stand-in needs to begin and end a session.
package jetbrains.exodus.database

import com.jetbrains.teamsys.dnq.database.ChangeRecord
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.exodus.entitystore.PersistentEntity
import jetbrains.exodus.query.metadata.ModelMetaData
import jetbrains.teamsys.dnq.runtime.queries.TransientQueryEngine

/**
 * The session-aware store over a persistent store. A session belongs to the thread that began it.
 */
interface TransientEntityStore {
    val persistentStore: PersistentEntityStore
    val queryEngine: TransientQueryEngine
    val modelMetaData: ModelMetaData?

    /** The session of the current thread, or null. */
    val threadSession: TransientStoreSession?

    /** Begins a session for the current thread; it must be ended by commit or abort. */
    fun beginSession(readonly: Boolean = false): TransientStoreSession

    fun addListener(listener: TransientStoreSessionListener)
    fun addListener(listener: TransientStoreSessionListener, priority: Int)
    fun removeListener(listener: TransientStoreSessionListener)

    fun entityTypeExists(entityTypeName: String): Boolean
    fun renameEntityTypeRefactoring(oldEntityTypeName: String, newEntityTypeName: String)
    fun deleteEntityTypeRefactoring(entityTypeName: String)
    fun deleteEntityRefactoring(entity: Entity)
    fun deleteLinksRefactoring(entity: Entity, linkName: String)

    fun close()
}

interface TransientStoreSession {
    val store: TransientEntityStore
    val isReadonly: Boolean
    val isOpened: Boolean

    fun newEntity(entityType: String): TransientEntity
    /** Wraps a persistent entity into this session's entity. */
    fun newEntity(persistentEntity: Entity): TransientEntity
    fun getEntity(id: EntityId): Entity

    /** Runs beforeFlush, the checks, writes the changes and calls the listeners; the session goes on. */
    fun flush()
    /** Flushes and ends the session. */
    fun commit()
    /** Drops the changes since the last flush and ends the session. */
    fun abort()
}

interface TransientEntity : Entity {
    val persistentEntity: PersistentEntity
    val isNew: Boolean
    val isRemoved: Boolean
    val isReadonly: Boolean
    val transientStore: TransientEntityStore

    fun hasChanges(property: String): Boolean
    fun getOldValue(property: String): Any?
    fun getAddedLinks(name: String): Set<TransientEntity>
    fun getRemovedLinks(name: String): Set<TransientEntity>
}

enum class EntityChangeType { ADD, UPDATE, REMOVE }

class LinkChange(val linkName: String) {
    var addedEntities: Set<TransientEntity>? = null
    var removedEntities: Set<TransientEntity>? = null
    /**
     * Always null in this stub, whereas DNQ fills it with the link targets that were deleted.
     */
    val deletedEntities: Set<TransientEntity>? = null
}

class TransientEntityChange(
        val changeType: EntityChangeType,
        val transientEntity: TransientEntity,
        val snapshotEntity: TransientEntity,
        val changedProperties: Set<String>?,
        val changedLinksDetaled: Map<String, LinkChange>?
)

interface TransientStoreSessionListener {
    /** Before the checks of a flush; may change data. */
    fun beforeFlushBeforeConstraints(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {}

    /** After the checks of a flush, before the write. */
    fun beforeFlushAfterConstraints(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {}

    /** After the write of a flush. */
    fun flushed(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {}
}
