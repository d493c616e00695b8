package jetbrains.jetpass.userManagement.persistence.text.processor

import com.jetbrains.teamsys.dnq.database.TransientSessionImpl
import java.util.concurrent.ConcurrentHashMap
import javax.annotation.PostConstruct
import javax.annotation.PreDestroy
import javax.inject.Inject
import jetbrains.exodus.bindings.ComparableSet
import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.query.PropertyEqual
import jetbrains.exodus.query.PropertyStartsWith
import jetbrains.exodus.query.metadata.ModelMetaData
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.dnq.TransientStoreSessionAdapter
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.distinct
import kotlinx.dnq.query.drop
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.iterator
import kotlinx.dnq.query.query
import kotlinx.dnq.query.take
import mu.KLogging
import org.jetbrains.annotations.NotNull
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * Keeps a token-set property on target entities in step with the text that registered extractors
 * pull from source entities, and answers token queries against it. Each token is stored once. When
 * it occurs n times (n ≥ 2), one extra entry also holds the multiplier symbol repeated n times,
 * the separator and the token.
 */
@Component("textProcessor")
@Scope("local")
class HubTextProcessor @Inject constructor(
        @NotNull val store: TransientEntityStore
) : TransientStoreSessionAdapter() {

    companion object : KLogging() {
        /**
         * Name of the persistent property that holds each target's ComparableSet of tokens;
         * getTextIndex and find read it by this name.
         */
        const val TEXT_INDEX_PROPERTY_NAME = "\$text_index\$"
        /**
         * saveChanges adds this to every non-empty index it writes. A non-empty stored index
         * without it is rebuilt from all sources instead of patched.
         */
        const val MARKER = "7b56ae39-a92e-474b-845a-ee7eea995a39-marker"
        /**
         * Query text is split on newline, carriage return, space and tab; empty pieces are dropped
         * in find.
         */
        private val SPLIT_PATTERN = "[\n\r \t]".toRegex()

        /**
         * Used as a literal string, not a regex. Everything before it in an entry is the run of
         * multiplier symbols.
         */
        private const val TOKEN_MULTIPLIER_SEPARATOR = "\u2aff\u2aff*"
        private const val TOKEN_MULTIPLIER_SYMBOL = "\u2981"

        /**
         * For example, "foo".multiply(3) gives three multiplier symbols, then the separator, then
         * "foo".
         */
        private fun String.multiply(multiplier: Int) = "" + TOKEN_MULTIPLIER_SYMBOL.repeat(multiplier) + TOKEN_MULTIPLIER_SEPARATOR + this
        fun multiplyToken(token: String, multiplier: Int) = token.multiply(multiplier)

        /**
         * Looks up the "textProcessor" bean through Spring instead of using injection.
         */
        @JvmStatic
        fun get() = SpringUtils.resolveBean(HubTextProcessor::class.java, "textProcessor")
    }

    /**
     * Field-injected list that updateExtractors reads once in startListen. Later changes to it are
     * not reflected in the two lookup maps.
     */
    @field:Autowired
    @NotNull
    var textExtractors: List<TextExtractor<*, *>> = emptyList()

    /**
     * Keyed by entity type name, covering each extractor's type and all its subtypes. Both maps
     * are replaced whole by updateExtractors.
     */
    private var perListenTypeExtractors: Map<String, List<TextExtractor<*, *>>> = emptyMap()
    private var perTargetTypeExtractors: Map<String, List<TextExtractor<*, *>>> = emptyMap()

    /**
     * Caches the entity constructor per type name. XdModel.getOrThrow throws for a type the model
     * does not know.
     */
    private val wrapMap = ConcurrentHashMap<String, (Entity) -> XdEntity>()

    @Suppress("UNCHECKED_CAST")
    private fun <XD : XdEntity> Entity.wrapCached() = wrapMap
            .getOrPut(type) { XdModel.getOrThrow(type).entityConstructor }
            .invoke(this) as XD

    /**
     * Runs during each flush. Groups every change by the index target its extractors point to,
     * skips removed targets, then rebuilds or patches each target's index into one shared map and
     * writes it through saveChanges.
     */
    override fun beforeFlushBeforeConstraints(
            session: TransientStoreSession,
            changedEntities: Set<TransientEntityChange>
    ) {
        val indexChanges = hashMapOf<EntityId, ComparableSet<String>>()
        changedEntities.asSequence()
                .flatMap { c ->
                    getListenTypeExtractors<XdEntity, XdEntity>(c).map { e ->
                        val xdChange = if (c.changeType == EntityChangeType.REMOVE) c.snapshotEntity.wrapCached<XdEntity>()
                        else c.transientEntity.wrapCached<XdEntity>()

                        Triple(e.getIndexTarget(xdChange), e, c)
                    }
                }
                .groupBy { it.first }
                .filterKeys { !it.isRemoved }
                .forEach { (target, changes) ->
                    val currentTextIndex = target.getTextIndex()

                    // A non-empty index without MARKER is not trusted and is rebuilt from scratch.
                    // An empty index is patched incrementally.
                    if (shouldRebuildIndex(currentTextIndex)) {
                        target.rebuildIndex(indexChanges)
                    } else {
                        target.updateIndex(currentTextIndex, changes.asSequence().map { (_, e, c) -> e to c }, indexChanges)
                    }
                }
        saveChanges(session, indexChanges)
    }

    /**
     * Turns each extractor/change pair into token deltas per property and applies them to this
     * target's pending index.
     */
    private fun XdEntity.updateIndex(
            originalTextIndex: ComparableSet<String>,
            sources: Sequence<Pair<TextExtractor<XdEntity, XdEntity>, TransientEntityChange>>,
            indexChanges: MutableMap<EntityId, ComparableSet<String>>
    ) = sources.forEach { (extractor, change) ->
        val changes = when (change.changeType) {
            // On ADD, only changed properties count, with no tokens before; if changedProperties
            // is null or empty, nothing is added.
            EntityChangeType.ADD -> extractor.properties.filterName(change.changedProperties).map { PropertyChange(emptySet(), it.getValue(change.transientEntity)) }
            // On REMOVE, every extractor property is read from the snapshot, so all its tokens are
            // taken out.
            EntityChangeType.REMOVE -> extractor.properties.map { PropertyChange(it.getValue(change.snapshotEntity), emptySet()) }
            // On UPDATE, only changed properties are compared: snapshot values give the old
            // tokens, transient values give the new ones.
            EntityChangeType.UPDATE -> extractor.properties.filterName(change.changedProperties).map { PropertyChange(it.getValue(change.snapshotEntity), it.getValue(change.transientEntity)) }
        }

        updateIndexChanges(this, originalTextIndex, changes, indexChanges)
    }

    data class PropertyChange(val tokensBefore: Set<String>, val tokensAfter: Set<String>)

    /**
     * A null or empty name set yields no properties rather than all of them.
     */
    private fun List<IndexProperty>.filterName(allowedNames: Set<String>?) = if (allowedNames == null || allowedNames.isEmpty()) {
        emptyList()
    } else {
        filter { allowedNames.contains(it.propertyName) }
    }

    /**
     * Reindexes this entity with every extractor registered for its type. If none is registered,
     * nothing is recorded.
     */
    private fun XdEntity.rebuildIndex(
            indexChanges: MutableMap<EntityId, ComparableSet<String>>
    ) = perTargetTypeExtractors[entity.type]?.filterIsInstance<TextExtractor<*, XdEntity>>()?.forEach { textExtractor ->
        indexEntity(this, textExtractor, indexChanges)
    }

    private fun shouldRebuildIndex(index: ComparableSet<String>) = index.isNotEmpty() && !index.containsItem(MARKER)

    /**
     * Counts the symbols before the separator. For example, three symbols give 3; an empty prefix
     * gives 1.
     */
    private fun String.getTokenMultiplier() = this.substringBefore(TOKEN_MULTIPLIER_SEPARATOR).length.let { if (it > 0) it else 1 }

    /**
     * [originalTextIndex] is the text index stored in the db. Changes already collected in [indexChanges]
     * for the same entity id take precedence over it.
     */
    private fun <TargetXd : XdEntity> updateIndexChanges(
            target: TargetXd,
            originalTextIndex: ComparableSet<String>,
            changes: List<PropertyChange>,
            indexChanges: MutableMap<EntityId, ComparableSet<String>>
    ) {
        // A set already collected for this id in this pass is reused and mutated in place, so
        // several changes to one target stack up.
        val currentIndexValues = indexChanges[target.entityId] ?: originalTextIndex
        changes.forEach {
            val (tokensBefore, tokensAfter) = it
            (tokensBefore - tokensAfter).forEach { token ->
                if (!currentIndexValues.removeFromIndex(token)) {
                    logger.warn { "The value [$token] was expected to be in the text index of [$target | ${target.entity}] but it is absent" }
                }
            }
            (tokensAfter - tokensBefore).forEach { token ->
                currentIndexValues.addToIndex(token)
            }
        }

        indexChanges[target.entityId] = currentIndexValues
    }


    /**
     * Raises the count by one. For example, "foo" absent gives "foo"; "foo" present with no
     * multiplier entry adds the 2-entry; an existing 3-entry is replaced by a 4-entry.
     */
    private fun ComparableSet<String>.addToIndex(token: String) {
        if (containsItem(token)) {
            val tokenMultiplier = findTokenMultiplier(token)
            if (tokenMultiplier != null) {
                removeItem(tokenMultiplier)
            }
            val multiplier = tokenMultiplier?.getTokenMultiplier() ?: 1

            addItem(token.multiply(multiplier + 1))
        } else {
            addItem(token)
        }
    }

    /**
     * Adds each token in turn, so repeats across calls raise its multiplier.
     */
    private fun ComparableSet<String>.addToIndex(tokens: Iterable<String>) = tokens.forEach { addToIndex(it) }

    /**
     * Lowers the count by one and returns false if the token is absent. For example, a 3-entry
     * becomes a 2-entry; a 2-entry is just dropped, leaving the plain token at count 1; a plain
     * token alone is removed.
     */
    private fun ComparableSet<String>.removeFromIndex(token: String): Boolean {
        if (containsItem(token)) {
            val tokenMultiplier = findTokenMultiplier(token)
            if (tokenMultiplier != null) {
                removeItem(tokenMultiplier)
            }
            val multiplier = tokenMultiplier?.getTokenMultiplier() ?: 1

            when (val minusMultiplier = multiplier - 1) {
                0 -> removeItem(token)
                else -> if (minusMultiplier > 1) addItem(token.multiply(minusMultiplier))
            }

            return true
        } else {
            return false
        }
    }

    /**
     * Scans the whole set for the first entry ending in separator plus token. The token itself
     * does not match, since it lacks the separator.
     */
    private fun ComparableSet<String>.findTokenMultiplier(token: String) = find { it.endsWith("$TOKEN_MULTIPLIER_SEPARATOR$token") }


    /**
     * Extractors listening to the type of the changed entity. On removal all of them are returned, otherwise
     * only those having at least one property among the changed ones.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <ListenXd : XdEntity, TargetXd : XdEntity> getListenTypeExtractors(change: TransientEntityChange): Sequence<TextExtractor<ListenXd, TargetXd>> {
        val listenEntity = change.transientEntity
        // Removals go to every extractor listening to the type, since all their values disappear.
        if (change.changeType == EntityChangeType.REMOVE) {
            return (perListenTypeExtractors[listenEntity.type] ?: emptyList()).asSequence() as Sequence<TextExtractor<ListenXd, TargetXd>>
        }
        val changedPropertyNames = change.changedProperties
        // A non-removal change with no recorded property names returns no extractors.
        if (changedPropertyNames != null && !changedPropertyNames.isEmpty()) {
            return (perListenTypeExtractors[listenEntity.type] ?: emptyList()).asSequence()
                    .filter { extractor -> extractor.properties.any { it.propertyName in changedPropertyNames } } as Sequence<TextExtractor<ListenXd, TargetXd>>
        }
        return emptySequence()
    }


    /**
     * Rebuilds each distinct target type once, even if several extractors share it.
     */
    fun rebuildIndex() {
        textExtractors.asSequence()
                .map { it.targetEntityType }
                .distinct()
                .forEach { rebuildIndex(it) }
    }

    /**
     * Recomputes every entity of the type from scratch within one transaction, in packs of 3000,
     * using only extractors whose target type equals this one.
     */
    fun <XD : XdEntity> rebuildIndex(targetType: XdEntityType<XD>) {
        logger.info { "Text index rebuild for ${targetType.entityType} is about to start..." }
        val start = System.currentTimeMillis()
        legacyTransactional { txn ->
            val textExtractors = textExtractors.filter { it.targetEntityType == targetType }

            bulkIndexOperation(txn, targetType, 3000) { xdTarget, indexChanges ->
                textExtractors.forEach { indexEntity(xdTarget, it as TextExtractor<*, XdEntity>, indexChanges) }
            }
        }
        val time = System.currentTimeMillis() - start
        logger.info { "Text index rebuild for ${targetType.entityType} completed in $time ms" }
    }

    /**
     * Pages through the type with drop(processed).take(packSize). Each non-empty page is saved and
     * flushed before the next. For example, 7000 entities give pages of 3000, 3000 and 1000, then
     * an empty page ends the loop.
     */
    private fun <XD : XdEntity> bulkIndexOperation(txn: TransientStoreSession, entityType: XdEntityType<XD>, packSize: Int, body: (XD, MutableMap<EntityId, ComparableSet<String>>) -> Unit) {
        var processed = 0
        while (true) {
            var time = System.currentTimeMillis()

            val entitiesToIndex = entityType.all().drop(processed).take(packSize)
            var inc = 0
            val changesTracker = hashMapOf<EntityId, ComparableSet<String>>()
            for (entity in entitiesToIndex) {
                inc++
                body(entity, changesTracker)
            }

            // inc counts the entities actually returned, so a short last page still advances
            // processed correctly.
            if (inc > 0) {
                saveChanges(txn, changesTracker)
                txn.flush()

                processed += inc

                time = System.currentTimeMillis() - time

                logger.trace { "Indexed $processed ${entityType.entityType} in ${time}ms" }
            } else {
                break
            }
        }
    }


    /**
     * Adds every property's tokens from every source entity to the target's set, creating it if
     * needed. The same token from several sources raises its multiplier.
     */
    private fun <ListenXd : XdEntity, TargetXd : XdEntity> indexEntity(xdTarget: TargetXd, textExtractor: TextExtractor<ListenXd, TargetXd>, indexChanges: MutableMap<EntityId, ComparableSet<String>>) {
        textExtractor.getIndexSources(xdTarget).forEach { xdSource ->
            textExtractor.properties.forEach { indexProperty ->
                indexChanges
                        .getOrPut(xdTarget.entityId) { ComparableSet() }
                        .addToIndex(indexProperty.getValue(xdSource.entity))
            }
        }
    }


    /**
     * Writes straight through the persistent transaction via addChangeAndRun. Non-empty sets get
     * MARKER and are stored; empty sets delete the property. Any session other than
     * TransientSessionImpl throws.
     */
    private fun saveChanges(session: TransientStoreSession, changes: Map<EntityId, ComparableSet<String>>) {
        if (session is TransientSessionImpl) {
            if (changes.isNotEmpty()) {
                session.addChangeAndRun {
                    val tx = session.persistentTransaction
                    changes.forEach { (entityId, index) ->
                        val persistentEntity = tx.store.getEntity(entityId)
                        // An index emptied of tokens but still holding MARKER counts as non-empty,
                        // so it is stored again.
                        if (!index.isEmpty()) {
                            index.addItem(MARKER)
                            persistentEntity.setProperty(TEXT_INDEX_PROPERTY_NAME, index)
                        } else {
                            persistentEntity.deleteProperty(TEXT_INDEX_PROPERTY_NAME)
                        }
                    }
                    true
                }
            }
        } else {
            throw IllegalStateException("Cannot update text index because transientSession is not an instance of TransientSessionImpl")
        }
    }


    /**
     * Builds the lookup maps before registering the listener, so flush callbacks always see filled
     * maps.
     */
    @PostConstruct
    fun startListen() {
        updateExtractors()
        store.addListener(this, Int.MAX_VALUE)
    }

    private fun updateExtractors() {
        // Throws when the store has no model metadata, since subtypes cannot be resolved without
        // it.
        val modelMetaData = store.modelMetaData ?: throw IllegalStateException("Cannot set up text index because model meta-data is not set up")

        val perListen = hashMapOf<String, MutableList<TextExtractor<*, *>>>()
        val perTarget = hashMapOf<String, MutableList<TextExtractor<*, *>>>()

        // Each extractor is added under its listen type and every subtype, and separately under
        // its target type and every subtype.
        textExtractors.forEach { textExtractor ->
            textExtractor.listenEntityType.thisAndAllSubTypeNames(modelMetaData)
                    .map { perListen.getOrPut(it) { ArrayList(1) } }
                    .forEach { it.add(textExtractor) }
            textExtractor.targetEntityType.thisAndAllSubTypeNames(modelMetaData)
                    .map { perTarget.getOrPut(it) { ArrayList(1) } }
                    .forEach { it.add(textExtractor) }
        }

        perListenTypeExtractors = perListen
        perTargetTypeExtractors = perTarget
    }

    private fun XdEntityType<*>.thisAndAllSubTypeNames(modelMetaData: ModelMetaData): Sequence<String> {
        val entityTypeName = entityType
        // Throws for a type with no entity metadata, which stops startListen.
        val entityMetaData = modelMetaData.getEntityMetaData(entityTypeName) ?: throw IllegalStateException("Cannot set up text index for $entityTypeName because entity meta-data is not defined for this type ")
        return sequenceOf(entityTypeName) + entityMetaData.allSubTypes.asSequence()
    }

    /**
     * Unregisters this listener when the bean is destroyed.
     */
    @PreDestroy
    fun stopListen() {
        store.removeListener(this)
    }

    /**
     * Every query token must match: each becomes its own prefix or equality query on the property,
     * and the results are intersected. For example, "foo bar" gives foo ∩ bar. Blank input gives
     * an empty query.
     */
    fun <XD : XdEntity> find(entityType: XdEntityType<XD>, query: String, matchPrefix: Boolean): XdQuery<XD> {
        // XdEvent is searched by its "presentation" property instead of the text index.
        val propertyName = if (entityType == XdEvent) "presentation" else TEXT_INDEX_PROPERTY_NAME

        val queryTokens = query.split(SPLIT_PATTERN).filterNot { it.isEmpty() }
        if (queryTokens.isNotEmpty()) {
            return queryTokens
                    .asSequence()
                    .map {
                        entityType.query(if (matchPrefix) PropertyStartsWith(propertyName, it) else PropertyEqual(propertyName, it))
                    }
                    .reduce(XdQuery<XD>::intersect)
                    .distinct()
        } else {
            return entityType.emptyQuery()
        }
    }
}

/**
 * Returns the stored index, or a new empty set when the property is missing or is not a
 * ComparableSet.
 */
fun XdEntity.getTextIndex(): ComparableSet<String> {
    return entity.getProperty(HubTextProcessor.TEXT_INDEX_PROPERTY_NAME) as? ComparableSet<String> ?: ComparableSet()
}
