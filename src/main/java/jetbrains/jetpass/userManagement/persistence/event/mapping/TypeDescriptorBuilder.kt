/*
 * Builds a TypeDescriptor that pairs the stored properties of a persistent entity type with
 * parameterless getters on an API class. Callers register explicit mappings inside a builder
 * lambda: plain, secret, or ignored when the API field is null. build() then merges those with
 * implicit matches found by name across the entity's own and inherited simple and link properties.
 * Properties whose name or stored name contains "secret", "password" or "salt" never match
 * implicitly, and the result is sorted by persistentField.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.core.lang.getStrippedName
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlin.reflect.KClass
import kotlin.reflect.KCallable
import kotlin.reflect.KProperty1

inline fun <XD : XdEntity, I : Any> buildTypeDescriptor(
    source: XdEntityType<XD>,
    target: KClass<I>,
    body: TypeDescriptorBuilder<XD, I>.() -> Unit
) = TypeDescriptorBuilder(source, target).apply(body).build()

/**
 * The same, called on the entity type.
 */
@JvmName("buildTypeDescriptorOn")
inline fun <XD : XdEntity, I : Any> XdEntityType<XD>.buildTypeDescriptor(
    target: KClass<I>,
    body: TypeDescriptorBuilder<XD, I>.() -> Unit
) = buildTypeDescriptor(this, target, body)

class TypeDescriptorBuilder<XD : XdEntity, I : Any>(source: XdEntityType<out XD>, private val target: KClass<I>) {
    // The unchecked cast drops the out-projection so that map and mapSecret can take properties of
    // XD; it is not checked at runtime.
    @Suppress("UNCHECKED_CAST")
    private val source: XdEntityType<XD> = source as XdEntityType<XD>
    private val excludeKeywords = listOf("secret", "password", "salt")
    // Entries keep registration order, and a null API field marks the property as ignored.
    // Registering a name twice yields two descriptors for it.
    private val explicitMappings = mutableListOf<Pair<String, KCallable<*>?>>()
    // Each name here is also in explicitMappings; membership only decides whether that mapping
    // becomes a SecretFieldDescriptor.
    private val secretFields = hashSetOf<String>()

    fun <R> map(property: KProperty1<in XD, R>, apiField: KCallable<R>?) {
        explicitMappings += property.name to apiField
    }

    // If the name matches no discovered property, it is used unchanged as the stored name.
    fun <R> map(name: String, apiField: KCallable<R>?) {
        explicitMappings += name to apiField
    }

    fun <R> mapSecret(property: KProperty1<in XD, R>, apiField: KCallable<R>) {
        explicitMappings += property.name to apiField
        secretFields += property.name
    }

    fun build() = TypeDescriptor(source.entityType, target.java, fields = discoverMappings())

    private fun discoverMappings(): List<FieldDescriptor> {
        val explicitMappingNames = explicitMappings.map { it.first }.toSet()

        val dbProperties = getAllDelegatedProperties(source)

        val implicitMappings = dbProperties
            .filterNot { it.name in explicitMappingNames || isExcluded(it) }
            .mapNotNull { (name, dbName) ->
                val method = target.java.methods.firstOrNull { it.parameters.isEmpty() && it.getStrippedName() == name }
                    ?: return@mapNotNull null

                MappedFieldDescriptor(dbName, method.getStrippedName())
            }

        val explicitFields = explicitMappings.map { (name, apiField) ->
            val dbName = dbProperties.firstOrNull { it.name == name }?.dbName ?: name
            when {
                // The secret check comes first, so a mapSecret entry with a non-null field yields
                // a SecretFieldDescriptor rather than a plain mapping.
                apiField != null && name in secretFields -> SecretFieldDescriptor(dbName, apiField.getStrippedName())
                apiField != null -> MappedFieldDescriptor(dbName, apiField.getStrippedName())
                else -> IgnoredFieldDescriptor(dbName)
            }
        }

        return (implicitMappings + explicitFields).sortedBy { it.persistentField }
    }

    data class DbProperty(val name: String, val dbName: String)

    private fun <T : XdEntity> getAllDelegatedProperties(type: XdEntityType<out T>): List<DbProperty> {
        val node = XdModel.getOrThrow(type.entityType)

        /**
         * Walks from the entity's node up through parentNode until null, so subclass properties
         * come before inherited ones and firstOrNull picks the most derived entry.
         */
        return generateSequence(node) { it.parentNode }
            .flatMap {
                sequenceOf(
                    it.simpleProperties.values.asSequence().map { DbProperty(it.property.name, it.dbPropertyName) },
                    it.linkProperties.values.asSequence().map { DbProperty(it.property.name, it.dbPropertyName) }
                ).flatten()
            }
            .toList()
    }

    // Matching ignores case and looks at both names, so "passwordHash" or a stored name
    // "user_SALT" is excluded; explicit mappings bypass this filter.
    private fun isExcluded(property: DbProperty): Boolean = excludeKeywords.any { keyword ->
        property.name.contains(keyword, ignoreCase = true) || property.dbName.contains(keyword, ignoreCase = true)
    }
}
