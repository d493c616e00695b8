// Stand-in for the DNQ query engine over the transient store: raw queries of the migrations, evaluated in memory in
// the current session. Only the members this project calls.
package jetbrains.teamsys.dnq.runtime.queries

import com.jetbrains.teamsys.dnq.database.TransientSessionImpl
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.TreeKeepingEntityIterable
import jetbrains.exodus.query.metadata.Index
import jetbrains.exodus.query.metadata.ModelMetaData

/** A query result, evaluated again on every use. */
class TransientEntityIterable(entities: () -> List<Entity>) : EntityIterableBase(entities) {
    fun getFirstOrNull(): Entity? = first
}

class TransientQueryEngine(val modelMetaData: ModelMetaData, val persistentStore: PersistentEntityStore) {

    var sortEngine: TransientSortEngine? = null

    var entityStore: TransientEntityStore? = null

    val uniqueKeyIndicesEngine = UniqueKeyIndicesEngine()

    private fun session(): TransientSessionImpl =
            TransientSessionImpl.current(entityStore ?: throw IllegalStateException("The query engine has no store"))

    /** Entities of the type and its subtypes that match the node. */
    fun query(entityType: String, tree: NodeBase): TransientEntityIterable =
            TransientEntityIterable { session().getAll(entityType).filter { tree.matches(it) }.toList() }

    fun query(instance: Iterable<Entity>?, entityType: String, tree: NodeBase): TreeKeepingEntityIterable =
            TreeKeepingEntityIterable(entityType, tree) {
                (instance?.asSequence() ?: session().getAll(entityType)).filter { tree.matches(it) }.toList()
            }

    fun queryGetAll(entityType: String): TransientEntityIterable =
            TransientEntityIterable { session().getAll(entityType).toList() }

    fun union(left: Iterable<Entity>, right: Iterable<Entity>): TransientEntityIterable =
            TransientEntityIterable { (left.asSequence() + right.asSequence()).distinct().toList() }

    fun toEntityIterable(entities: Iterable<Entity>): EntityIterable =
            entities as? EntityIterable ?: TransientEntityIterable { entities.toList() }
}

/** Keeps whether the flush checks unique properties and composite keys: off while given no indexes. */
class UniqueKeyIndicesEngine {
    @Volatile
    var enabled: Boolean = true
        private set

    fun updateUniqueKeyIndices(indexes: Set<Index>) {
        enabled = indexes.isNotEmpty()
    }
}
