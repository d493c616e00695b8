// Stand-in for the jetbrains.exodus entity store (in memory): only the members this project calls.
package jetbrains.exodus.query.metadata

/**
 * The entity model: entity types with their super and sub types, properties, association ends and indexes.
 */
interface ModelMetaData {
    fun getEntityMetaData(typeName: String): EntityMetaData?
    val entitiesMetaData: Iterable<EntityMetaData>
}

interface EntityMetaData {
    val type: String
    val superType: String?
    val isAbstract: Boolean
    /** This type first, then its super types up to the root. */
    val thisAndSuperTypes: List<String>
    /** Direct sub types. */
    val subTypes: Collection<String>
    /** All sub types, at any depth (without this type). */
    val allSubTypes: Collection<String>
    /** Unique keys of this type. */
    val indexes: Set<Index>
    val propertiesMetaData: Iterable<PropertyMetaData>
    fun getPropertyMetaData(name: String): PropertyMetaData?
    val associationEndsMetaData: Iterable<AssociationEndMetaData>
    fun getAssociationEndMetaData(name: String): AssociationEndMetaData?
}

class ModelMetaDataImpl : ModelMetaData {
    private val entities = LinkedHashMap<String, EntityMetaDataImpl>()

    /** Adds (or replaces) the metadata of a type; super and sub types are resolved by name when asked. */
    fun addEntityMetaData(entityMetaData: EntityMetaDataImpl) {
        entityMetaData.modelMetaData = this
        entities[entityMetaData.type] = entityMetaData
    }

    override fun getEntityMetaData(typeName: String): EntityMetaData? = entities[typeName]

    override val entitiesMetaData: Iterable<EntityMetaData> get() = entities.values.toList()
}

open class EntityMetaDataImpl(
    override val type: String,
    override val superType: String? = null,
    override val isAbstract: Boolean = false
) : EntityMetaData {

    /** Set by [ModelMetaDataImpl.addEntityMetaData]. */
    var modelMetaData: ModelMetaData? = null

    private val properties = LinkedHashMap<String, PropertyMetaData>()
    private val associationEnds = LinkedHashMap<String, AssociationEndMetaData>()

    override val indexes: MutableSet<Index> = LinkedHashSet()

    fun addPropertyMetaData(propertyMetaData: PropertyMetaData) {
        properties[propertyMetaData.name] = propertyMetaData
    }

    fun addAssociationEndMetaData(associationEndMetaData: AssociationEndMetaData) {
        associationEnds[associationEndMetaData.name] = associationEndMetaData
    }

    override val thisAndSuperTypes: List<String>
        get() {
            val result = ArrayList<String>()
            var current: String? = type
            while (current != null && current !in result) {
                result.add(current)
                current = modelMetaData?.getEntityMetaData(current)?.superType
            }
            return result
        }

    override val subTypes: Collection<String>
        get() = modelMetaData?.entitiesMetaData?.filter { it.superType == type }?.map { it.type } ?: emptyList()

    override val allSubTypes: Collection<String>
        get() {
            val result = LinkedHashSet<String>()
            val queue = ArrayDeque(subTypes)
            while (queue.isNotEmpty()) {
                val next = queue.removeFirst()
                if (next != type && result.add(next)) {
                    modelMetaData?.getEntityMetaData(next)?.subTypes?.let { queue.addAll(it) }
                }
            }
            return result
        }

    override val propertiesMetaData: Iterable<PropertyMetaData> get() = properties.values.toList()

    /** Own or inherited from a super type. */
    override fun getPropertyMetaData(name: String): PropertyMetaData? =
        properties[name] ?: superType?.let { modelMetaData?.getEntityMetaData(it)?.getPropertyMetaData(name) }

    override val associationEndsMetaData: Iterable<AssociationEndMetaData> get() = associationEnds.values.toList()

    /** Own or inherited from a super type. */
    override fun getAssociationEndMetaData(name: String): AssociationEndMetaData? =
        associationEnds[name] ?: superType?.let { modelMetaData?.getEntityMetaData(it)?.getAssociationEndMetaData(name) }

    override fun toString(): String = "EntityMetaData($type)"
}

enum class PropertyType { PRIMITIVE, BLOB, TEXT }

interface PropertyMetaData {
    val name: String
    val type: PropertyType
}

open class PropertyMetaDataImpl(override val name: String, override val type: PropertyType) : PropertyMetaData

/**
 * A property kept as a plain value; [primitiveTypeName] is its value type, e.g. "String", "int", "long",
 * "boolean", "datetime".
 */
class SimplePropertyMetaDataImpl(name: String, val primitiveTypeName: String) : PropertyMetaDataImpl(name, PropertyType.PRIMITIVE)

interface AssociationEndMetaData {
    val name: String
    val oppositeEntityMetaData: EntityMetaData
}

class AssociationEndMetaDataImpl(
    override val name: String,
    override val oppositeEntityMetaData: EntityMetaData
) : AssociationEndMetaData

/**
 * A unique key of [ownerEntityType]: the tuple of its [fields] (properties or links) is unique among the
 * entities of that type and its sub types.
 */
data class Index(val ownerEntityType: String, val fields: List<IndexField>)

data class IndexField(val name: String, val isProperty: Boolean)
