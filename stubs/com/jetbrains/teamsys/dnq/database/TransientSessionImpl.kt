// Stand-in for the DNQ transient session: changes are kept in the session over the persistent state, seen by its own
// reads and queries, and written at flush after beforeFlush, the checks and the listeners; what the listeners of the
// written changes change is written by a further flush. Only the members this project calls, plus those the
// stand-in needs.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.LinkChange
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.database.exceptions.CantRemoveEntityException
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.exodus.database.exceptions.NullPropertyException
import jetbrains.exodus.database.exceptions.SimplePropertyValidationException
import jetbrains.exodus.database.exceptions.UniqueIndexViolationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.XdProperty
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.toXd
import java.io.ByteArrayInputStream
import java.io.InputStream
import kotlin.reflect.KProperty1

class TransientSessionImpl(override val store: TransientEntityStoreImpl, readonly: Boolean) : TransientStoreSession {

    override var isReadonly: Boolean = readonly
        private set

    override var isOpened: Boolean = true
        private set

    /** The persistent transaction the session reads and writes through. */
    val persistentTransaction: PersistentStoreTransaction = store.persistentStore.beginTransaction()

    private val records = LinkedHashMap<EntityId, ChangeRecord>()
    private var flushed: Map<EntityId, FlushedChange> = emptyMap()
    private val deleteChecks = mutableListOf<DeleteCheck>()
    private var flushing = false

    private class DeleteCheck(
            val removed: TransientEntity, val other: Entity, val holder: Entity,
            val linkName: String, val linkTarget: Entity, val policy: OnDeletePolicy)

    companion object {
        /** The current session of this thread over the store. */
        fun current(store: TransientEntityStore): TransientSessionImpl =
                store.threadSession as? TransientSessionImpl ?: throw IllegalStateException("No current transient session")

        fun of(entity: TransientEntity): TransientSessionImpl = current(entity.transientStore)
    }

    private fun checkOpened() {
        if (!isOpened) throw IllegalStateException("Transient session is closed")
    }

    // ---- entities

    fun entity(id: EntityId, type: String): TransientEntityImpl = TransientEntityImpl(id, type, store)

    private fun recordFor(entity: Entity): ChangeRecord {
        checkOpened()
        return records.getOrPut(entity.id) { ChangeRecord(entity.id, entity.type) }
    }

    internal fun persistent(id: EntityId): Entity? = try {
        persistentTransaction.getEntity(id)
    } catch (e: Exception) {
        null
    }

    override fun newEntity(entityType: String): TransientEntity {
        checkOpened()
        val p = persistentTransaction.newEntity(entityType)
        store.pendingNewIds.add(p.id)
        val record = recordFor(p)
        record.isNew = true
        record.version++
        return entity(p.id, entityType)
    }

    override fun newEntity(persistentEntity: Entity): TransientEntity = entity(persistentEntity.id, persistentEntity.type)

    override fun getEntity(id: EntityId): Entity {
        records[id]?.let { return entity(id, it.type) }
        val p = persistent(id) ?: throw jetbrains.exodus.entitystore.EntityRemovedInDatabaseException(id.toString())
        return entity(id, p.type)
    }

    /** Entities of the type and its subtypes, with this session's changes: new ones in, removed ones out. */
    fun getAll(entityType: String): Sequence<TransientEntity> {
        checkOpened()
        val types = XdModel[entityType]?.thisAndSubNodes?.map { it.entityType.entityType }?.toSet() ?: setOf(entityType)
        val persistentIds = types.asSequence().flatMap { t -> persistentTransaction.getAll(t).asSequence().map { it.id to t } }
        return persistentIds.filter { (id, _) ->
            val r = records[id]
            if (r != null) !r.isRemoved else id !in store.pendingNewIds
        }.map { (id, t) -> entity(id, t) }
    }

    fun isRemoved(id: EntityId): Boolean {
        val r = records[id]
        if (r != null) return r.isRemoved
        return persistent(id) == null
    }

    fun isNew(id: EntityId): Boolean = records[id]?.isNew == true

    fun markRemoved(entity: TransientEntity) {
        val r = recordFor(entity)
        r.isRemoved = true
        r.version++
    }

    fun unmarkRemoved(entity: TransientEntity) {
        val r = recordFor(entity)
        r.isRemoved = false
        r.version++
    }

    fun addDeleteCheck(removed: TransientEntity, other: Entity, holder: Entity, linkName: String, linkTarget: Entity, policy: OnDeletePolicy) {
        deleteChecks.add(DeleteCheck(removed, other, holder, linkName, linkTarget, policy))
    }

    // ---- reads and writes of one entity

    fun getProperty(entity: Entity, name: String): Comparable<*>? {
        val r = records[entity.id]
        if (r != null && r.props.containsKey(name)) return r.props[name]
        return persistent(entity.id)?.getProperty(name)
    }

    fun setProperty(entity: Entity, name: String, value: Comparable<*>?): Boolean {
        if (getProperty(entity, name) == value) return false
        val r = recordFor(entity)
        r.props[name] = value
        r.version++
        return true
    }

    fun getBlob(entity: Entity, name: String): InputStream? {
        val r = records[entity.id]
        if (r != null && r.blobs.containsKey(name)) {
            return when (val v = r.blobs[name]) {
                null -> null
                is ByteArray -> ByteArrayInputStream(v)
                else -> ByteArrayInputStream((v as String).toByteArray(Charsets.UTF_8))
            }
        }
        return persistent(entity.id)?.getBlob(name)
    }

    fun getBlobString(entity: Entity, name: String): String? {
        val r = records[entity.id]
        if (r != null && r.blobs.containsKey(name)) {
            return when (val v = r.blobs[name]) {
                null -> null
                is ByteArray -> String(v, Charsets.UTF_8)
                else -> v as String
            }
        }
        return persistent(entity.id)?.getBlobString(name)
    }

    fun setBlob(entity: Entity, name: String, value: Any?) {
        val r = recordFor(entity)
        r.blobs[name] = if (value is InputStream) value.use { it.readBytes() } else value
        r.version++
    }

    /** The stored names with this session's changes: a name changed to nothing drops out, a new one comes in. */
    private fun <V> names(stored: List<String>?, changes: Map<String, V>?, isCleared: (V) -> Boolean): List<String> {
        val names = LinkedHashSet(stored.orEmpty())
        changes?.forEach { (k, v) -> if (isCleared(v)) names.remove(k) else names.add(k) }
        return names.toList()
    }

    fun blobNames(entity: Entity) = names(persistent(entity.id)?.blobNames, records[entity.id]?.blobs) { it == null }

    fun propertyNames(entity: Entity) = names(persistent(entity.id)?.propertyNames, records[entity.id]?.props) { it == null }

    fun linkNames(entity: Entity) = names(persistent(entity.id)?.linkNames, records[entity.id]?.links) { it.isEmpty() }

    private fun persistentLinkIds(id: EntityId, name: String): LinkedHashSet<EntityId> =
            persistent(id)?.getLinks(name)?.mapTo(LinkedHashSet()) { it.id } ?: LinkedHashSet()

    private fun linkIds(entity: Entity, name: String): Set<EntityId> =
            records[entity.id]?.links?.get(name) ?: persistentLinkIds(entity.id, name)

    private fun typeOf(id: EntityId): String =
            records[id]?.type ?: store.typeName(id)

    fun getLinks(entity: Entity, name: String): List<TransientEntity> =
            linkIds(entity, name).filter { records[it] != null || persistent(it) != null }
                    .map { entity(it, typeOf(it)) }

    fun getLink(entity: Entity, name: String): TransientEntity? = getLinks(entity, name).firstOrNull()

    private fun changeLinks(entity: Entity, name: String, change: (LinkedHashSet<EntityId>) -> Boolean): Boolean {
        val current = LinkedHashSet(linkIds(entity, name))
        if (!change(current)) return false
        val r = recordFor(entity)
        r.links[name] = current
        r.version++
        return true
    }

    fun addLink(entity: Entity, name: String, target: Entity): Boolean = changeLinks(entity, name) { it.add(target.id) }

    fun setLink(entity: Entity, name: String, target: Entity?): Boolean = changeLinks(entity, name) {
        val before = it.toList()
        it.clear()
        if (target != null) it.add(target.id)
        before != it.toList()
    }

    fun deleteLink(entity: Entity, name: String, target: Entity): Boolean = changeLinks(entity, name) { it.remove(target.id) }

    fun deleteLinks(entity: Entity, name: String) {
        changeLinks(entity, name) { val had = it.isNotEmpty(); it.clear(); had }
    }

    // ---- change inspection

    fun hasChanges(entity: Entity, name: String): Boolean {
        val r = records[entity.id]
        if (r != null) {
            if (r.props.containsKey(name) && (r.isNew || persistent(entity.id)?.getProperty(name) != r.props[name])) return true
            if (r.blobs.containsKey(name)) return true
            r.links[name]?.let { if (it != persistentLinkIds(entity.id, name)) return true }
        }
        val f = flushed[entity.id] ?: return false
        return name in f.changedProperties || name in f.addedLinks || name in f.removedLinks
    }

    fun getOldValue(entity: Entity, name: String): Any? {
        flushed[entity.id]?.let { f ->
            if (records[entity.id] == null) {
                f.oldState.props[name]?.let { return it }
                f.oldState.links[name]?.firstOrNull()?.let { return entity(it, typeOf(it)) }
                return null
            }
        }
        if (isNew(entity.id)) return null
        val p = persistent(entity.id) ?: return null
        p.getProperty(name)?.let { return it }
        return p.getLink(name)?.let { entity(it.id, it.type) }
    }

    fun getAddedLinks(entity: Entity, name: String): Set<TransientEntity> {
        val now = records[entity.id]?.links?.get(name)
        val ids = if (now != null) now - persistentLinkIds(entity.id, name)
        else flushed[entity.id]?.addedLinks?.get(name).orEmpty()
        return ids.mapTo(LinkedHashSet()) { entity(it, typeOf(it)) }
    }

    fun getRemovedLinks(entity: Entity, name: String): Set<TransientEntity> {
        val now = records[entity.id]?.links?.get(name)
        val ids = if (now != null) persistentLinkIds(entity.id, name) - now
        else flushed[entity.id]?.removedLinks?.get(name).orEmpty()
        return ids.mapTo(LinkedHashSet()) { entity(it, typeOf(it)) }
    }

    /** The flush record of an entity while the listeners of that flush run. */
    internal fun flushedChange(id: EntityId): FlushedChange? = flushed[id]

    // ---- flush

    /** Runs a raw persistent-level change inside the session; also upgrades a read-only session. */
    fun addChangeAndRun(change: () -> Boolean): Boolean {
        checkOpened()
        isReadonly = false
        return change()
    }

    /** Calls beforeFlush of each entity changed since its last call in this flush (seen: the versions then). */
    private fun runBeforeFlush(seen: MutableMap<EntityId, Int>) {
        for (round in 0 until 100) {
            val pending = records.values.filter { seen[it.id] != it.version }.toList()
            if (pending.isEmpty()) return
            for (r in pending) {
                val xd = if (XdModel[r.type] != null) entity(r.id, r.type).toXd<XdEntity>() else null
                xd?.beforeFlush()
                seen[r.id] = r.version
            }
        }
    }

    private fun stateOf(id: EntityId, type: String): EntityState {
        val p = persistent(id)
        if (p == null || records[id]?.isNew == true) return EntityState(id, type, emptyMap(), emptyMap(), emptyMap())
        val props = p.propertyNames.mapNotNull { n -> p.getProperty(n)?.let { n to it } }.toMap()
        val blobs = p.blobNames.mapNotNull { n -> p.getBlobString(n)?.let { n to (it as Any) } }.toMap()
        val links = p.linkNames.associateWith { n -> p.getLinks(n).map { it.id } }
        return EntityState(id, type, props, blobs, links)
    }

    private fun buildChanges(): Pair<Map<EntityId, FlushedChange>, Set<TransientEntityChange>> {
        val result = LinkedHashMap<EntityId, FlushedChange>()
        val changes = LinkedHashSet<TransientEntityChange>()
        for (r in records.values.toList()) {
            if (r.isEmpty || (r.isNew && r.isRemoved)) continue
            val old = stateOf(r.id, r.type)
            val changedProps = (r.props.keys.filter { r.isNew || old.props[it] != r.props[it] } + r.blobs.keys).toSet()
            val added = HashMap<String, Set<EntityId>>()
            val removed = HashMap<String, Set<EntityId>>()
            for ((name, ids) in r.links) {
                val before = old.links[name].orEmpty().toSet()
                (ids - before).takeIf { it.isNotEmpty() }?.let { added[name] = it }
                (before - ids).takeIf { it.isNotEmpty() }?.let { removed[name] = it }
            }
            val fc = FlushedChange(r, old, changedProps, added, removed)
            if (!r.isNew && !r.isRemoved && changedProps.isEmpty() && added.isEmpty() && removed.isEmpty()) continue
            result[r.id] = fc
            val type = when {
                r.isRemoved -> EntityChangeType.REMOVE
                r.isNew -> EntityChangeType.ADD
                else -> EntityChangeType.UPDATE
            }
            val linkChanges = (added.keys + removed.keys).associateWith { name ->
                LinkChange(name).apply {
                    addedEntities = added[name]?.mapTo(LinkedHashSet()) { entity(it, typeOf(it)) }
                    removedEntities = removed[name]?.mapTo(LinkedHashSet()) { id ->
                        flushedSnapshot(id) ?: entity(id, typeOf(id))
                    }
                }
            }
            changes.add(TransientEntityChange(type, entity(r.id, r.type), ReadonlyTransientEntityImpl(fc, store),
                    changedProps, linkChanges))
        }
        return result to changes
    }

    /** A snapshot of a removed entity, so that its old data stays readable in the listeners. */
    private fun flushedSnapshot(id: EntityId): TransientEntity? {
        val r = records[id] ?: return null
        if (!r.isRemoved) return null
        return ReadonlyTransientEntityImpl(FlushedChange(r, stateOf(id, r.type), emptySet(), emptyMap(), emptyMap()), store)
    }

    private fun check() {
        val violations = mutableListOf<DataIntegrityViolationException>()
        val uniqueChecks = !TransientStoreUtil.postponeUniqueIndexes && store.queryEngineOrNull?.uniqueKeyIndicesEngine?.enabled != false
        for (r in records.values.toList()) {
            if (r.isRemoved) continue
            val node = XdModel[r.type] ?: continue
            val entity = entity(r.id, r.type)
            val xd = entity.toXd<XdEntity>()
            for (n in node.thisAndSuperNodes) {
                for (sp in n.simpleProperties.values) {
                    val d = sp.delegate
                    val name = sp.dbPropertyName
                    val value = XdProperty.read(d.kind, entity, name)
                    val changed = r.isNew || hasChanges(entity, name)
                    if (value == "" && d.required) {
                        violations.add(NullPropertyException(entity, name))
                        continue
                    }
                    if (value == null) {
                        @Suppress("UNCHECKED_CAST")
                        val requireIf = d.constraintBuilder?.requireIfPredicate as (XdEntity.() -> Boolean)?
                        if ((d.required && !d.hasDefault) || (requireIf != null && xd.requireIf())) {
                            violations.add(NullPropertyException(entity, name))
                        }
                        continue
                    }
                    if (changed) {
                        d.constraintBuilder?.constraints?.forEach { c ->
                            @Suppress("UNCHECKED_CAST")
                            val constraint = c as PropertyConstraint<Any>
                            if (!constraint.isValid(value)) {
                                violations.add(SimplePropertyValidationException(constraint.getExceptionMessage(name, value),
                                        constraint.getDisplayMessage(name, value), entity, name))
                            }
                        }
                    }
                    // Uniqueness is found by reading the property of every other entity of the
                    // type through getAll, so the check costs a scan of the type on each changed
                    // unique value. DNQ checks unique properties through the unique key index
                    // tables of its query engine.
                    if (uniqueChecks && d.unique && changed &&
                            getAll(n.entityType.entityType).any { it.id != r.id && XdProperty.read(d.kind, it, name) == value }) {
                        violations.add(UniqueIndexViolationException(entity, listOf(name)))
                    }
                }
                for (lp in n.linkProperties.values) {
                    val d = lp.delegate
                    if (!d.required) continue
                    val name = lp.dbPropertyName
                    if (getLinks(entity, name).none { !isRemoved(it.id) }) violations.add(NullPropertyException(entity, name))
                }
                if (uniqueChecks) {
                    for (index in n.entityType.compositeIndices) {
                        @Suppress("UNCHECKED_CAST")
                        val props = index as List<KProperty1<Any, *>>
                        val names = props.map { kotlinx.dnq.util.propertyInfo(xd.javaClass, it).dbName }
                        if (!r.isNew && names.none { hasChanges(entity, it) }) continue
                        val values = props.map { p -> valueOrNull(p, xd) }
                        if (values.any { it == null }) continue
                        val duplicate = getAll(n.entityType.entityType).any { other ->
                            other.id != r.id && props.map { p -> valueOrNull(p, other.toXd()) } == values
                        }
                        if (duplicate) violations.add(UniqueIndexViolationException(entity, names))
                    }
                }
            }
        }
        for (c in deleteChecks) {
            if (!isRemoved(c.removed.id) || isRemoved(c.other.id)) continue
            if (getLinks(c.holder, c.linkName).none { it.id == c.linkTarget.id }) continue
            violations.add(cantRemove(c))
        }
        if (violations.isNotEmpty()) throw ConstraintsValidationException(*violations.toTypedArray())
    }

    private fun valueOrNull(p: KProperty1<Any, *>, xd: XdEntity): Any? = try {
        p.get(xd)
    } catch (e: Exception) {
        null
    }

    private fun cantRemove(c: DeleteCheck): DataIntegrityViolationException {
        val removedXd = c.removed.toXd<XdEntity>()
        val otherXd = c.other.toXd<XdEntity>()
        val description = when (val p = c.policy) {
            is OnDeletePolicy.FAIL_PER_TYPE -> p.message(otherXd, removedXd)
            is OnDeletePolicy.FAIL_PER_ENTITY -> p.message(otherXd)
            else -> "$otherXd (${c.linkName})"
        }
        val violation = IncomingLinkViolation(c.linkName, listOf(description))
        val hook = removedXd.javaClass.methods.firstOrNull { it.name == "createIncomingLinksException" && it.parameterCount == 1 }
        if (hook != null) {
            (hook.invoke(removedXd, listOf(violation)) as? DataIntegrityViolationException)?.let { return it }
        }
        return CantRemoveEntityException(c.removed, "it is used by $description",
                removedXd.toString(), listOf(listOf(description)))
    }

    private fun write() {
        store.flushLock.lock()
        try {
            for (r in records.values) {
                if (r.isRemoved) continue
                val p = persistent(r.id) ?: continue
                for ((name, value) in r.props) {
                    if (value == null) p.deleteProperty(name) else p.setProperty(name, value)
                }
                for ((name, value) in r.blobs) {
                    when (value) {
                        null -> p.deleteBlob(name)
                        is ByteArray -> p.setBlob(name, ByteArrayInputStream(value))
                        else -> p.setBlobString(name, value as String)
                    }
                }
                for ((name, ids) in r.links) {
                    val before = persistentLinkIds(r.id, name)
                    for (id in before - ids) persistent(id)?.let { p.deleteLink(name, it) }
                    for (id in ids - before) persistent(id)?.let { p.addLink(name, it) }
                }
            }
            for (r in records.values) {
                if (!r.isRemoved) continue
                val p = persistent(r.id) ?: continue
                p.linkNames.toList().forEach { p.deleteLinks(it) }
                p.delete()
            }
            persistentTransaction.flush()
            records.keys.forEach { store.pendingNewIds.remove(it) }
        } finally {
            store.flushLock.unlock()
        }
    }

    override fun flush() {
        checkOpened()
        if (flushing) throw IllegalStateException("flush() called during flush checks")
        try {
            flushing = true
            val seen = HashMap<EntityId, Int>()
            runBeforeFlush(seen)
            if (records.values.all { it.isEmpty } && deleteChecks.isEmpty()) {
                records.clear()
                return
            }
            val early = buildChanges().second
            store.listeners().forEach { it.beforeFlushBeforeConstraints(this, early) }
            EntityListeners.beforeConstraints(store, early)
            runBeforeFlush(seen)
            val (changeMap, changes) = buildChanges()
            check()
            store.listeners().forEach { it.beforeFlushAfterConstraints(this, changes) }
            EntityListeners.afterConstraints(store, changes)
            write()
            records.clear()
            deleteChecks.clear()
            flushing = false
            val previous = flushed
            flushed = changeMap
            try {
                EntityListeners.flushed(store, changes)
                store.listeners().forEach { it.flushed(this, changes) }
            } finally {
                flushed = previous
            }
            // Changes the flushed listeners made are stored by a further flush, until they make none.
            if (records.isNotEmpty() || deleteChecks.isNotEmpty()) flush()
        } catch (t: Throwable) {
            revert()
            throw t
        } finally {
            flushing = false
        }
    }

    /** Drops the changes since the last flush. */
    private fun revert() {
        for (r in records.values) {
            if (r.isNew) {
                persistent(r.id)?.delete()
                store.pendingNewIds.remove(r.id)
            }
        }
        records.clear()
        deleteChecks.clear()
    }

    override fun commit() {
        checkOpened()
        try {
            flush()
            persistentTransaction.commit()
        } catch (t: Throwable) {
            end { persistentTransaction.abort() }
            throw t
        }
        end { }
    }

    override fun abort() {
        if (!isOpened) return
        revert()
        end { persistentTransaction.abort() }
    }

    private fun end(close: () -> Unit) {
        isOpened = false
        try {
            close()
        } finally {
            store.sessionEnded(this)
        }
    }
}
