/*
 * Wires the query machinery onto the transient store from Spring and manages unique-key indexes.
 * initXodusMetaData turns on the postponement of unique indexes, builds the metadata and query
 * engine, and registers the model. initUniqueProperties must follow it to build the indexes from
 * that metadata and lift the postponement. If that build fails, it clears all unique indexes.
 */
package jetbrains.jetpass.userManagement.persistence

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSessionListener
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.query.metadata.Index
import jetbrains.exodus.query.metadata.ModelMetaDataImpl
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.teamsys.dnq.runtime.queries.TransientQueryEngine
import jetbrains.teamsys.dnq.runtime.queries.TransientSortEngine
import kotlinx.dnq.XdModel
import kotlinx.dnq.util.initMetaData
import mu.KotlinLogging

private val transientEntityStore : TransientEntityStoreImpl by SpringUtils.bean()
private val persistentEntityStore : PersistentEntityStoreImpl by SpringUtils.bean()

private val logger = KotlinLogging.logger {}

internal fun initXodusMetaData() {
    TransientStoreUtil.setPostponeUniqueIndexes(true)
    val modelMetaData: ModelMetaDataImpl = ModelMetaDataImpl()
    val queryEngine: TransientQueryEngine = TransientQueryEngine(modelMetaData, persistentEntityStore)
    queryEngine.sortEngine = TransientSortEngine()
    queryEngine.entityStore = transientEntityStore
    transientEntityStore.setModelMetaData(modelMetaData)
    // The multiplexer is added as a session listener only when it implements that interface.
    val eventsMultiplexer: Any? = transientEntityStore.getEventsMultiplexer()
    if (eventsMultiplexer is TransientStoreSessionListener) {
        transientEntityStore.addListener(eventsMultiplexer)
    }
    transientEntityStore.queryEngine = queryEngine
    // Registers the XdModel hierarchy's entity types into the metadata set on the store above.
    initMetaData(XdModel.hierarchy, transientEntityStore)
}

internal fun TransientEntityStore.initUniqueProperties() {
    logger.info { "Init indexes for unique properties and composite keys" }
    try {
        // Gathers every index from all entity metadata, and the set drops duplicates; null
        // metadata gives an empty set.
        val indexes: Set<Index> = modelMetaData?.entitiesMetaData?.asSequence()?.flatMap { it.indexes.asSequence() }?.toSet() ?: setOf()
        queryEngine.uniqueKeyIndicesEngine.updateUniqueKeyIndices(indexes)
        TransientStoreUtil.setPostponeUniqueIndexes(false)
    } catch (re: RuntimeException) {
        // Resets to an empty index set before rethrowing, and postponement stays on.
        removeUniquePropertyIndexes()
        throw re
    }
}

internal fun TransientEntityStore.removeUniquePropertyIndexes() {
    queryEngine.uniqueKeyIndicesEngine.updateUniqueKeyIndices(setOf())
}
