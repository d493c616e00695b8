// Stand-in for the kotlinx.dnq link delegates (xdLink0_1 ... xdChildren0_N): only the members this project calls.
package kotlinx.dnq

import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.link.XdLinks
import kotlinx.dnq.query.XdMutableQuery
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

enum class XdLinkKind {
    DIRECTED,
    BIDIRECTIONAL,
    /** This end points from a child to its parent. */
    PARENT,
    /** This end points from a parent to its children. */
    CHILD
}

/**
 * One end of a link, stored under dbPropertyName (or the Kotlin name). The opposite end, when there is one, is
 * the property oppositeProperty of the target class; both ends are kept in step.
 * onDelete tells what happens to the targets when this entity is deleted, onTargetDelete what happens to this
 * entity (or its link) when a target is deleted.
 */
abstract class XdLink<R : XdEntity, T : XdEntity>(
        val targetType: XdEntityType<*>?,
        val oppositeProperty: KProperty1<*, *>?,
        val dbPropertyName: String?,
        val kind: XdLinkKind,
        val toMany: Boolean,
        val required: Boolean,
        val onDelete: OnDeletePolicy?,
        val onTargetDelete: OnDeletePolicy?
) {
    fun dbName(property: KProperty<*>): String = dbPropertyName ?: property.name
}

open class XdToOneLink<R : XdEntity, T : XdEntity, V : T?>(
        targetType: XdEntityType<*>?,
        oppositeProperty: KProperty1<*, *>?,
        dbPropertyName: String?,
        kind: XdLinkKind,
        required: Boolean,
        onDelete: OnDeletePolicy?,
        onTargetDelete: OnDeletePolicy?
) : XdLink<R, T>(targetType, oppositeProperty, dbPropertyName, kind, false, required, onDelete, onTargetDelete),
        ReadWriteProperty<R, V> {

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): V {
        val target = thisRef.entity.getLink(dbName(property))
        if (target == null && required) {
            throw IllegalStateException("Required link ${property.name} of ${thisRef.entity} is undefined")
        }
        return target?.toXd<XdEntity>() as V
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: V) {
        XdLinks.setOne(thisRef.entity, dbName(property), XdLinks.oppositeEnd(this), value?.entity)
    }
}

open class XdToManyLink<R : XdEntity, T : XdEntity>(
        targetType: XdEntityType<*>?,
        oppositeProperty: KProperty1<*, *>?,
        dbPropertyName: String?,
        kind: XdLinkKind,
        required: Boolean,
        onDelete: OnDeletePolicy?,
        onTargetDelete: OnDeletePolicy?
) : XdLink<R, T>(targetType, oppositeProperty, dbPropertyName, kind, true, required, onDelete, onTargetDelete),
        ReadWriteProperty<R, XdMutableQuery<T>> {

    // ReadWriteProperty rather than ReadOnlyProperty (a fun interface): two ends may then each leave their type to
    // inference
    override fun getValue(thisRef: R, property: KProperty<*>): XdMutableQuery<T> =
            XdMutableQuery(thisRef.entity, dbName(property), XdLinks.oppositeEnd(this), targetType)

    /**
     * The DNQ delegate is read-only, so assigning a to-many link does not compile there; here it
     * compiles and throws when run.
     */
    override fun setValue(thisRef: R, property: KProperty<*>, value: XdMutableQuery<T>) =
            throw UnsupportedOperationException("A to-many link is changed through add and remove")
}

// Directed and two-way links; onDeletePolicy is another name for onDelete. The opposite link is taken as
// KProperty1<T, *>, it may hold one entity or many; the owner type is not a type parameter.

fun <T : XdEntity> xdLink0_1(
        entityType: XdEntityType<T>, dbPropertyName: String? = null,
        onDelete: OnDeletePolicy? = null, onTargetDelete: OnDeletePolicy? = null, onDeletePolicy: OnDeletePolicy? = null
): XdToOneLink<XdEntity, T, T?> =
        XdToOneLink<XdEntity, T, T?>(entityType, null, dbPropertyName, XdLinkKind.DIRECTED, false, onDelete ?: onDeletePolicy, onTargetDelete)

fun <T : XdEntity> xdLink0_1(
        oppositeLink: KProperty1<T, *>, dbPropertyName: String? = null,
        onDelete: OnDeletePolicy? = null, onTargetDelete: OnDeletePolicy? = null, onDeletePolicy: OnDeletePolicy? = null
): XdToOneLink<XdEntity, T, T?> =
        XdToOneLink<XdEntity, T, T?>(null, oppositeLink, dbPropertyName, XdLinkKind.BIDIRECTIONAL, false, onDelete ?: onDeletePolicy, onTargetDelete)

fun <T : XdEntity> xdLink1(
        entityType: XdEntityType<T>, dbPropertyName: String? = null,
        onDelete: OnDeletePolicy? = null, onTargetDelete: OnDeletePolicy? = null, onDeletePolicy: OnDeletePolicy? = null
): XdToOneLink<XdEntity, T, T> =
        XdToOneLink<XdEntity, T, T>(entityType, null, dbPropertyName, XdLinkKind.DIRECTED, true, onDelete ?: onDeletePolicy, onTargetDelete)

fun <T : XdEntity> xdLink1(
        oppositeLink: KProperty1<T, *>, dbPropertyName: String? = null,
        onDelete: OnDeletePolicy? = null, onTargetDelete: OnDeletePolicy? = null, onDeletePolicy: OnDeletePolicy? = null
): XdToOneLink<XdEntity, T, T> =
        XdToOneLink<XdEntity, T, T>(null, oppositeLink, dbPropertyName, XdLinkKind.BIDIRECTIONAL, true, onDelete ?: onDeletePolicy, onTargetDelete)

fun <T : XdEntity> xdLink0_N(
        entityType: XdEntityType<T>, dbPropertyName: String? = null,
        onDelete: OnDeletePolicy? = null, onTargetDelete: OnDeletePolicy? = null, onDeletePolicy: OnDeletePolicy? = null
): XdToManyLink<XdEntity, T> =
        XdToManyLink<XdEntity, T>(entityType, null, dbPropertyName, XdLinkKind.DIRECTED, false, onDelete ?: onDeletePolicy, onTargetDelete)

fun <T : XdEntity> xdLink0_N(
        oppositeLink: KProperty1<T, *>, dbPropertyName: String? = null,
        onDelete: OnDeletePolicy? = null, onTargetDelete: OnDeletePolicy? = null, onDeletePolicy: OnDeletePolicy? = null
): XdToManyLink<XdEntity, T> =
        XdToManyLink<XdEntity, T>(null, oppositeLink, dbPropertyName, XdLinkKind.BIDIRECTIONAL, false, onDelete ?: onDeletePolicy, onTargetDelete)

fun <T : XdEntity> xdLink1_N(
        entityType: XdEntityType<T>, dbPropertyName: String? = null,
        onDelete: OnDeletePolicy? = null, onTargetDelete: OnDeletePolicy? = null, onDeletePolicy: OnDeletePolicy? = null
): XdToManyLink<XdEntity, T> =
        XdToManyLink<XdEntity, T>(entityType, null, dbPropertyName, XdLinkKind.DIRECTED, true, onDelete ?: onDeletePolicy, onTargetDelete)

// aggregation: a parent deletes its children; setting a child's parent moves it

fun <T : XdEntity> xdParent(oppositeLink: KProperty1<T, *>, dbPropertyName: String? = null): XdToOneLink<XdEntity, T, T> =
        XdToOneLink<XdEntity, T, T>(null, oppositeLink, dbPropertyName, XdLinkKind.PARENT, true, null, null)

fun <T : XdEntity> xdChild0_1(oppositeLink: KProperty1<T, *>, dbPropertyName: String? = null): XdToOneLink<XdEntity, T, T?> =
        XdToOneLink<XdEntity, T, T?>(null, oppositeLink, dbPropertyName, XdLinkKind.CHILD, false, null, null)

fun <T : XdEntity> xdChild1(oppositeLink: KProperty1<T, *>, dbPropertyName: String? = null): XdToOneLink<XdEntity, T, T> =
        XdToOneLink<XdEntity, T, T>(null, oppositeLink, dbPropertyName, XdLinkKind.CHILD, true, null, null)

fun <T : XdEntity> xdChildren0_N(oppositeLink: KProperty1<T, *>, dbPropertyName: String? = null): XdToManyLink<XdEntity, T> =
        XdToManyLink<XdEntity, T>(null, oppositeLink, dbPropertyName, XdLinkKind.CHILD, false, null, null)

/** The form with the parent and child types given: xdChildren0_N<Parent, Child>(Child::parent). */
@JvmName("xdChildren0_N_typed")
fun <R : XdEntity, T : XdEntity> xdChildren0_N(
        oppositeLink: KProperty1<T, *>, dbPropertyName: String? = null, @Suppress("UNUSED_PARAMETER") typed: Unit = Unit
): XdToManyLink<R, T> =
        XdToManyLink<R, T>(null, oppositeLink, dbPropertyName, XdLinkKind.CHILD, false, null, null)
