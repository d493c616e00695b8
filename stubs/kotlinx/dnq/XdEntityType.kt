// Stand-in for kotlinx.dnq entity types (XdEntityType, XdNaturalEntityType, StoreContainer, XdEnumEntity): only the
// members this project calls.
package kotlinx.dnq

import com.jetbrains.teamsys.dnq.database.TransientSessionImpl
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.NodeBase
import kotlinx.dnq.query.FilteringContext
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.query
import kotlin.reflect.KProperty1

/** Where the entity types find their store. */
interface StoreContainer {
    val store: TransientEntityStore
}

abstract class XdEntityType<XD : XdEntity> {
    /** The persistent type name. */
    abstract val entityType: String

    abstract val storeContainer: StoreContainer

    val entityStore: TransientEntityStore get() = storeContainer.store

    /** Each inner list is one unique key of 1..n properties or links. */
    open val compositeIndices: List<List<KProperty1<XD, *>>> get() = emptyList()

    /** Called once per start-up inside a write transaction, after the model is set up. */
    open fun initEntityType() {}

    /** All entities of this type and its subtypes, with the session's uncommitted changes. */
    fun all(): XdQuery<XD> = XdQueryImpl(this) { TransientSessionImpl.current(entityStore).getAll(entityType) }

    fun new(init: XD.() -> Unit = {}): XD {
        val session = TransientSessionImpl.current(entityStore)
        @Suppress("UNCHECKED_CAST")
        val xd = session.newEntity(entityType).toXd<XdEntity>() as XD
        xd.init()
        return xd
    }

    infix fun query(node: NodeBase): XdQuery<XD> = all().query(node)

    fun emptyQuery(): XdQuery<XD> = XdQueryImpl(this) { emptySequence() }

    fun filter(clause: FilteringContext.(XD) -> Boolean): XdQuery<XD> = all().filter(clause)

    @Suppress("UNCHECKED_CAST")
    fun wrap(entity: Entity): XD = entity.toXd<XdEntity>() as XD
}

/**
 * An entity type whose name defaults to the simple name of the entity class.
 * The container may be given as storeContainer or as containerName.
 */
abstract class XdNaturalEntityType<XD : XdEntity>(
        entityType: String? = null,
        storeContainer: StoreContainer? = null,
        containerName: StoreContainer? = null
) : XdEntityType<XD>() {

    constructor(storeContainer: StoreContainer) : this(null, storeContainer)

    private val givenEntityType = entityType

    /**
     * DNQ falls back to StaticStoreContainer when no container is given; here a type given neither
     * storeContainer nor containerName throws when it is created.
     */
    override val storeContainer: StoreContainer = storeContainer ?: containerName
            ?: throw IllegalArgumentException("No store container for entity type $entityType")

    override val entityType: String
        get() = givenEntityType ?: (javaClass.enclosingClass ?: javaClass).simpleName
}

/** A persisted constant of an XdEnumEntityType. */
abstract class XdEnumEntity(entity: Entity) : XdEntity(entity) {
    val name: String by xdRequiredStringProp(unique = true, dbName = ENUM_NAME_PROPERTY)

    open var displayName: String by xdRequiredStringProp(dbName = "displayName", default = { e, _ -> e.name })

    companion object {
        const val ENUM_NAME_PROPERTY = "enumName"
    }
}
