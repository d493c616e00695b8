// Stand-in for the DNQ transient entity store over a persistent store: sessions per thread, session listeners,
// model metadata and the refactorings the migrations call. Only the members this project calls, plus those the start
// needs (persistentStore, setEventsMultiplexer, beginSession, close).
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.database.TransientStoreSessionListener
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.exodus.query.metadata.ModelMetaData
import jetbrains.teamsys.dnq.runtime.queries.TransientQueryEngine
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock

class TransientEntityStoreImpl() : TransientEntityStore {

    constructor(persistentStore: PersistentEntityStore) : this() {
        this.persistentStore = persistentStore
    }

    override lateinit var persistentStore: PersistentEntityStore

    private var engine: TransientQueryEngine? = null

    override var queryEngine: TransientQueryEngine
        get() = engine ?: throw IllegalStateException("No query engine attached to the transient store")
        set(value) {
            engine = value
        }

    internal val queryEngineOrNull: TransientQueryEngine? get() = engine

    private var metaData: ModelMetaData? = null

    override val modelMetaData: ModelMetaData? get() = metaData

    fun setModelMetaData(modelMetaData: ModelMetaData) {
        metaData = modelMetaData
    }

    private var multiplexer: Any? = null

    fun getEventsMultiplexer(): Any? = multiplexer

    /**
     * This store only keeps the multiplexer and hands it back; nothing here sends events through
     * it, and the session's flush calls EntityListeners instead. In DNQ the flush passes its
     * changes on to the store's events multiplexer.
     */
    fun setEventsMultiplexer(eventsMultiplexer: Any?) {
        multiplexer = eventsMultiplexer
    }

    // ---- sessions

    private val sessions = ThreadLocal.withInitial { ArrayDeque<TransientSessionImpl>() }

    /** Ids of entities created by open sessions and not yet flushed; other sessions do not see them. */
    internal val pendingNewIds: MutableSet<EntityId> = ConcurrentHashMap.newKeySet()

    /** Held while a flush writes to the persistent store. */
    internal val flushLock = ReentrantLock()

    override val threadSession: TransientStoreSession? get() = sessions.get().lastOrNull()

    override fun beginSession(readonly: Boolean): TransientStoreSession {
        jetbrains.teamsys.dnq.runtime.util.DnqUtils.stores.add(this)
        return TransientSessionImpl(this, readonly).also { sessions.get().addLast(it) }
    }

    internal fun sessionEnded(session: TransientSessionImpl) {
        sessions.get().remove(session)
    }

    // ---- listeners, the higher priority first

    private class Registered(val listener: TransientStoreSessionListener, val priority: Int)

    private val registered = CopyOnWriteArrayList<Registered>()

    internal fun listeners(): List<TransientStoreSessionListener> = registered.sortedByDescending { it.priority }.map { it.listener }

    override fun addListener(listener: TransientStoreSessionListener) = addListener(listener, 0)

    override fun addListener(listener: TransientStoreSessionListener, priority: Int) {
        registered.add(Registered(listener, priority))
    }

    override fun removeListener(listener: TransientStoreSessionListener) {
        registered.removeIf { it.listener == listener }
    }

    // ---- persistent helpers

    private val persistentImpl: PersistentEntityStoreImpl get() = persistentStore as PersistentEntityStoreImpl

    private fun currentTxn(): PersistentStoreTransaction =
            (threadSession as? TransientSessionImpl)?.persistentTransaction
                    ?: throw IllegalStateException("No current transient session")

    internal fun typeName(id: EntityId): String = persistentImpl.getEntityType(currentTxn(), id.typeId)

    // ---- refactorings (raw changes of the persistent data, as the migrations need them)

    override fun entityTypeExists(entityTypeName: String): Boolean =
            persistentImpl.getEntityTypeId(currentTxn(), entityTypeName, false) >= 0

    override fun renameEntityTypeRefactoring(oldEntityTypeName: String, newEntityTypeName: String) {
        persistentImpl.renameEntityType(oldEntityTypeName, newEntityTypeName)
    }

    override fun deleteEntityTypeRefactoring(entityTypeName: String) {
        persistentImpl.deleteEntityType(entityTypeName)
    }

    override fun deleteEntityRefactoring(entity: Entity) {
        currentTxn().getEntity(entity.id).delete()
    }

    override fun deleteLinksRefactoring(entity: Entity, linkName: String) {
        currentTxn().getEntity(entity.id).deleteLinks(linkName)
    }

    override fun close() {
        persistentStore.close()
    }
}
