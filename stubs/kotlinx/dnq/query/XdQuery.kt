// Stand-in for kotlinx.dnq.query (XdQuery, XdMutableQuery and the query DSL): only the members this project calls.
// Queries are evaluated in memory on every use, over the current session, so they see its uncommitted changes.
package kotlinx.dnq.query

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.NodeBase
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.link.XdLinks
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty1

/** Also an Iterable, for the callers that hand a query to code taking one. */
interface XdQuery<out T : XdEntity> : Iterable<T> {
    /** The entity type the query was made from, when known. */
    val entityType: XdEntityType<*>?

    /** The entities, evaluated anew on each call. */
    fun entities(): Sequence<Entity>

    override fun iterator(): Iterator<T> = entities().map { it.toXd<T>() }.toList().iterator()
}

open class XdQueryImpl<T : XdEntity>(
        override val entityType: XdEntityType<*>?,
        private val source: () -> Sequence<Entity>
) : XdQuery<T> {
    override fun entities(): Sequence<Entity> = source().filter { !(it is TransientEntity && it.isRemoved) }
}

/** The targets of a to-many link; add and remove keep the opposite end in step. */
class XdMutableQuery<T : XdEntity>(
        val owner: Entity,
        val linkName: String,
        private val opposite: XdLinks.End?,
        override val entityType: XdEntityType<*>?
) : XdQuery<T> {
    override fun entities(): Sequence<Entity> = owner.getLinks(linkName).asSequence()

    fun add(entity: T) {
        XdLinks.addMany(owner, linkName, opposite, entity.entity)
    }

    fun remove(entity: T) {
        XdLinks.removeMany(owner, linkName, opposite, entity.entity)
    }

    fun clear() {
        owner.getLinks(linkName).toList().forEach { XdLinks.removeMany(owner, linkName, opposite, it) }
    }
}

private fun <T : XdEntity> XdQuery<*>.derive(entityType: XdEntityType<*>? = this.entityType, source: () -> Sequence<Entity>): XdQuery<T> =
        XdQueryImpl(entityType, source)

// ---- nodes

/** A query node over entity values: a predicate evaluated in memory. */
class XdPredicateNode(val predicate: (Entity) -> Boolean) : NodeBase() {
    override fun matches(entity: Entity): Boolean = predicate(entity)
}

internal fun NodeBase.test(entity: Entity): Boolean = matches(entity)

@Suppress("UNCHECKED_CAST")
internal fun <R : XdEntity> KProperty1<R, *>.valueOf(entity: Entity): Any? = try {
    (this as KProperty1<Any, Any?>).get(entity.toXd<XdEntity>())
} catch (e: Exception) {
    null
}

infix fun <R : XdEntity, T> KProperty1<R, T>.eq(value: T?): NodeBase = XdPredicateNode { valueOf(it) == value }

infix fun <R : XdEntity, T> KProperty1<R, T>.ne(value: T?): NodeBase = XdPredicateNode { valueOf(it) != value }

infix fun <R : XdEntity, T : Comparable<T>> KProperty1<R, T?>.gt(value: T): NodeBase =
        XdPredicateNode { e -> @Suppress("UNCHECKED_CAST") (valueOf(e) as T?)?.let { it > value } ?: false }

infix fun <R : XdEntity> KProperty1<R, String?>.startsWith(prefix: String?): NodeBase =
        XdPredicateNode { e -> prefix != null && (valueOf(e) as String?)?.startsWith(prefix) == true }

infix fun <R : XdEntity, T : XdEntity> KProperty1<R, XdMutableQuery<T>>.contains(entity: T): NodeBase =
        XdPredicateNode { e -> (valueOf(e) as XdQuery<*>?)?.let { q -> q.entities().any { it == entity.entity } } ?: false }

infix fun <R : XdEntity, T : XdEntity> KProperty1<R, T?>.matches(node: NodeBase): NodeBase =
        XdPredicateNode { e -> (valueOf(e) as XdEntity?)?.let { node.test(it.entity) } ?: false }

infix fun NodeBase.and(other: NodeBase): NodeBase = XdPredicateNode { this.test(it) && other.test(it) }

infix fun NodeBase.or(other: NodeBase): NodeBase = XdPredicateNode { this.test(it) || other.test(it) }

fun not(node: NodeBase): NodeBase = XdPredicateNode { !node.test(it) }

@JvmName("notExt")
fun NodeBase.not(): NodeBase = not(this)

/** The context of filter {}: comparisons of entity values giving Booleans. */
object FilteringContext {
    // Only eq and ne are offered here, and they are checked directly on the values. The library's
    // FilteringContext also has comparisons such as lt, gt and startsWith.
    infix fun <V> V?.eq(value: V?): Boolean = this == value
    infix fun <V> V?.ne(value: V?): Boolean = this != value
}

// ---- narrowing and set algebra

fun <T : XdEntity> XdQuery<T>.query(node: NodeBase): XdQuery<T> = derive { entities().filter { node.test(it) } }

fun <T : XdEntity> query(entityType: XdEntityType<T>, node: NodeBase): XdQuery<T> = entityType.query(node)

fun <T : XdEntity> emptyQuery(entityType: XdEntityType<T>): XdQuery<T> = entityType.emptyQuery()

fun <T : XdEntity> XdEntityType<T>.queryOf(vararg entities: T?): XdQuery<T> {
    val list = entities.filterNotNull().map { it.entity }
    return XdQueryImpl(this) { list.asSequence() }
}

fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> Boolean): XdQuery<T> =
        derive { entities().filter { FilteringContext.clause(it.toXd()) } }

/** As a store gives a union: each entity once, in id order (the order of creation within a type). */
infix fun <T : XdEntity> XdQuery<T>.union(other: XdQuery<T>): XdQuery<T> = derive { (entities() + other.entities()).distinct().sortedBy { it.id } }

operator fun <T : XdEntity> XdQuery<T>.plus(other: XdQuery<T>): XdQuery<T> = union(other)

infix fun <T : XdEntity> XdQuery<T>.intersect(other: XdQuery<T>): XdQuery<T> =
        derive { val others = other.entities().toSet(); entities().filter { it in others }.distinct() }

infix fun <T : XdEntity> XdQuery<T>.exclude(other: XdQuery<T>): XdQuery<T> =
        derive { val others = other.entities().toSet(); entities().filter { it !in others } }

infix fun <T : XdEntity> XdQuery<T>.exclude(entity: T?): XdQuery<T> = derive { entities().filter { it != entity?.entity } }

fun <T : XdEntity> XdQuery<T>.distinct(): XdQuery<T> = derive { entities().distinct() }

fun <T : XdEntity> XdQuery<T>.drop(n: Int): XdQuery<T> = derive { entities().drop(n) }

fun <T : XdEntity> XdQuery<T>.take(n: Int): XdQuery<T> = derive { entities().take(n) }

fun <S : XdEntity, T : XdEntity> XdQuery<S>.mapDistinct(property: KProperty1<S, T?>): XdQuery<T> =
        derive(null) { entities().mapNotNull { (property.valueOf(it) as XdEntity?)?.entity }.distinct() }

fun <S : XdEntity, T : XdEntity> XdQuery<S>.flatMapDistinct(property: KProperty1<S, XdMutableQuery<T>>): XdQuery<T> =
        derive(null) { entities().flatMap { (property.valueOf(it) as XdQuery<*>?)?.entities() ?: emptySequence() }.distinct() }

fun <T : XdEntity, S : XdEntity> XdQuery<T>.filterIsInstance(entityType: XdEntityType<S>): XdQuery<S> =
        derive(entityType) { entities().filter { DnqUtils._instanceOf(it, entityType.entityType) } }

fun <T : XdEntity, S : XdEntity> XdQuery<T>.filterIsNotInstance(entityType: XdEntityType<S>): XdQuery<T> =
        derive { entities().filter { !DnqUtils._instanceOf(it, entityType.entityType) } }

fun <T : XdEntity> XdQuery<T>.sortedBy(property: KProperty1<T, Comparable<*>?>, asc: Boolean = true): XdQuery<T> = derive {
    @Suppress("UNCHECKED_CAST")
    val comparator = compareBy<Entity> { property.valueOf(it) as Comparable<Any>? }
    entities().sortedWith(if (asc) comparator else comparator.reversed())
}

fun <T : XdEntity> Iterable<Entity>.asQuery(entityType: XdEntityType<T>): XdQuery<T> {
    val source = this
    return XdQueryImpl(entityType) { source.asSequence() }
}

// ---- terminals

fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = entities().map { it.toXd<T>() }

fun <T : XdEntity> XdQuery<T>.toList(): List<T> = asSequence().toList()

fun <T : XdEntity> XdQuery<T>.toMutableList(): MutableList<T> = asSequence().toMutableList()

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
operator fun <T : XdEntity> XdQuery<T>.iterator(): Iterator<T> = toList().iterator()

operator fun <T : XdEntity> XdQuery<T>.contains(entity: T?): Boolean = entity != null && entities().any { it == entity.entity }

fun <T : XdEntity> XdQuery<T>.first(): T = asSequence().first()

fun <T : XdEntity> XdQuery<T>.first(node: NodeBase): T = query(node).first()

fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = asSequence().firstOrNull()

fun <T : XdEntity> XdQuery<T>.firstOrNull(node: NodeBase): T? = query(node).firstOrNull()

fun <T : XdEntity> XdQuery<T>.single(): T = asSequence().single()

fun <T : XdEntity> XdQuery<T>.any(): Boolean = entities().any()

fun <T : XdEntity> XdQuery<T>.any(node: NodeBase): Boolean = query(node).any()

fun <T : XdEntity> XdQuery<T>.none(): Boolean = !any()

fun <T : XdEntity> XdQuery<T>.none(node: NodeBase): Boolean = !any(node)

fun <T : XdEntity> XdQuery<T>.size(): Int = entities().count()

fun <T : XdEntity> XdQuery<T>.size(node: NodeBase): Int = query(node).size()

fun <T : XdEntity> XdQuery<T>.isEmpty(): Boolean = !any()

fun <T : XdEntity> XdQuery<T>.isNotEmpty(): Boolean = any()

val <T : XdEntity> XdQuery<T>.isEmpty: Boolean
    @JvmName("isEmptyProperty") get() = isEmpty()

val <T : XdEntity> XdQuery<T>.isNotEmpty: Boolean
    @JvmName("isNotEmptyProperty") get() = isNotEmpty()

// ---- changes of to-many links

fun <T : XdEntity> XdMutableQuery<T>.addAll(entities: XdQuery<T>) = entities.toList().forEach { add(it) }

fun <T : XdEntity> XdMutableQuery<T>.addAll(entities: Iterable<T>) = entities.toList().forEach { add(it) }

fun <T : XdEntity> XdMutableQuery<T>.addAll(entities: Sequence<T>) = entities.toList().forEach { add(it) }

fun <T : XdEntity> XdMutableQuery<T>.removeAll(entities: XdQuery<T>) = entities.toList().forEach { remove(it) }

fun <T : XdEntity> XdMutableQuery<T>.removeAll(entities: Iterable<T>) = entities.toList().forEach { remove(it) }
