// Stand-in for kotlinx.dnq.util (change inspection, names, companion lookup, cached delegates): only the members this
// project calls.
package kotlinx.dnq.util

import jetbrains.exodus.database.TransientEntity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdHierarchyNode
import kotlinx.dnq.XdModel
import kotlinx.dnq.XdProperty
import kotlinx.dnq.XdPropertyKind
import org.joda.time.DateTime
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import kotlinx.dnq.toXd
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1
import kotlin.reflect.full.companionObjectInstance

/** What a Kotlin property of an entity class is stored as. */
internal class PropertyInfo(val dbName: String, val simple: XdHierarchyNode.SimpleProperty?, val link: XdHierarchyNode.LinkProperty?)

internal fun propertyInfo(entityClass: Class<*>, property: KProperty1<*, *>): PropertyInfo {
    XdModel.getNode(entityClass)?.thisAndSuperNodes?.forEach { n ->
        n.simpleProperties[property.name]?.let { return PropertyInfo(it.dbPropertyName, it, null) }
        n.linkProperties[property.name]?.let { return PropertyInfo(it.dbPropertyName, null, it) }
    }
    return PropertyInfo(property.name, null, null)
}

private val XdEntity.transient: TransientEntity get() = entity as TransientEntity

/** Whether the property or link changed in this transaction since the last flush. */
fun <R : XdEntity> R.hasChanges(property: KProperty1<R, *>): Boolean =
        transient.hasChanges(propertyInfo(javaClass, property).dbName)

/** The value before this transaction (null for a new entity); for props and to-one links. */
@Suppress("UNCHECKED_CAST")
fun <R : XdEntity, T> R.getOldValue(property: KProperty1<R, T>): T? {
    val info = propertyInfo(javaClass, property)
    return when {
        info.link != null -> (transient.getOldValue(info.dbName) as TransientEntity?)?.toXd<XdEntity>() as T?
        else -> transient.getOldValue(info.dbName).let {
            if (it is Long && info.simple?.delegate?.kind == XdPropertyKind.DATETIME) DateTime(it) else it
        } as T?
    }
}

fun <R : XdEntity, T : XdEntity> R.getAddedLinks(property: KProperty1<R, XdMutableQuery<T>>): XdQuery<T> {
    val name = propertyInfo(javaClass, property).dbName
    val e = transient
    return XdQueryImpl(null) { e.getAddedLinks(name).asSequence() }
}

fun <R : XdEntity, T : XdEntity> R.getRemovedLinks(property: KProperty1<R, XdMutableQuery<T>>): XdQuery<T> {
    val name = propertyInfo(javaClass, property).dbName
    val e = transient
    return XdQueryImpl(null) { e.getRemovedLinks(name).asSequence() }
}

/** Whether a value or link is stored. */
fun <R : XdEntity> R.isDefined(property: KProperty1<R, *>): Boolean {
    val info = propertyInfo(javaClass, property)
    return when {
        info.link != null ->
            if (info.link.delegate.toMany) entity.getLinks(info.dbName).iterator().hasNext() else entity.getLink(info.dbName) != null
        info.simple != null -> XdProperty.read(info.simple.delegate.kind, entity, info.dbName) != null
        else -> entity.getProperty(info.dbName) != null
    }
}

@Suppress("UNUSED_PARAMETER")
fun <R : XdEntity> R.isDefined(clazz: Class<R>, property: KProperty1<R, *>): Boolean = isDefined(property)

/** Reads a required prop or link, giving null when unset. */
fun <R : XdEntity, T> R.getSafe(property: KProperty1<R, T>): T? = if (isDefined(property)) property.get(this) else null

/** The persistent name of the property. */
fun <R : XdEntity> KProperty1<R, *>.getDBName(entityType: XdEntityType<R>): String {
    val entityClass = entityType.javaClass.enclosingClass ?: return name
    return propertyInfo(entityClass, this).dbName
}

fun KProperty1<*, *>.getDBName(): String = dbName

val KProperty1<*, *>.dbName: String
    get() {
        val owner = (this as? kotlin.jvm.internal.CallableReference)?.owner as? KClass<*>
        return propertyInfo(owner?.java ?: Any::class.java, this).dbName
    }

@Suppress("UNCHECKED_CAST")
val <T : XdEntity> KClass<T>.entityType: XdEntityType<T>
    get() = companionObjectInstance as XdEntityType<T>

val <T : XdEntity> Class<T>.entityType: XdEntityType<T>
    get() = kotlin.entityType

/**
 * A delegate made once by create and used for every instance (create is called on first use).
 */
class XdPropertyCachedProvider<R, V, D : ReadWriteProperty<R, V>>(private val create: () -> D) {
    @Volatile
    private var cached: D? = null

    val value: D
        get() = cached ?: synchronized(this) { cached ?: create().also { cached = it } }

    operator fun getValue(thisRef: R, property: KProperty<*>): V = value.getValue(thisRef, property)

    operator fun setValue(thisRef: R, property: KProperty<*>, newValue: V) = value.setValue(thisRef, property, newValue)
}
