// Stand-in for the kotlinx.dnq simple property delegates (xdStringProp ... xdRequiredBlobStringProp): only the members
// this project calls.
package kotlinx.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.simple.PropertyConstraintBuilder
import org.joda.time.DateTime
import java.io.InputStream
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

enum class XdPropertyKind { STRING, BOOLEAN, INT, LONG, DATETIME, BLOB, BLOB_STRING }

/**
 * A simple property stored under dbPropertyName (or the Kotlin name). An unset value reads as the default, else
 * as unsetValue (false, 0) when given; an unset required property without either fails to read.
 */
class XdProperty<R : XdEntity, T>(
        val kind: XdPropertyKind,
        val dbPropertyName: String?,
        val required: Boolean,
        val unique: Boolean = false,
        val trimmed: Boolean = false,
        private val default: ((R, KProperty<*>) -> T)? = null,
        private val unsetValue: T? = null,
        val constraintBuilder: PropertyConstraintBuilder<R, *>? = null
) : ReadWriteProperty<R, T> {

    fun dbName(property: KProperty<*>): String = dbPropertyName ?: property.name

    val hasDefault: Boolean get() = default != null

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T {
        val raw = read(kind, thisRef.entity, dbName(property))
        if (raw != null) return raw as T
        default?.let { return it(thisRef, property) }
        if (unsetValue != null) return unsetValue
        if (required) {
            throw IllegalStateException("Required property ${property.name} of ${thisRef.entity} is undefined")
        }
        return null as T
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        write(kind, thisRef.entity, dbName(property), if (trimmed && value is String) value.trim() else value)
    }

    companion object {
        /** The stored value converted to the Kotlin type, or null when unset. */
        fun read(kind: XdPropertyKind, entity: Entity, name: String): Any? = when (kind) {
            XdPropertyKind.DATETIME -> (entity.getProperty(name) as Long?)?.let { DateTime(it) }
            XdPropertyKind.BLOB -> entity.getBlob(name)
            XdPropertyKind.BLOB_STRING -> entity.getBlobString(name)
            else -> entity.getProperty(name)
        }

        fun write(kind: XdPropertyKind, entity: Entity, name: String, value: Any?) {
            when (kind) {
                XdPropertyKind.BLOB, XdPropertyKind.BLOB_STRING ->
                    when (value) {
                        null -> entity.deleteBlob(name)
                        is InputStream -> entity.setBlob(name, value)
                        else -> entity.setBlobString(name, value as String)
                    }
                else ->
                    if (value == null) {
                        entity.deleteProperty(name)
                    } else {
                        entity.setProperty(name, if (value is DateTime) value.millis else value as Comparable<*>)
                    }
            }
        }
    }
}

private fun <R : XdEntity, T> builder(constraints: (PropertyConstraintBuilder<R, T>.() -> Unit)?) =
        constraints?.let { PropertyConstraintBuilder<R, T>().apply(it) }

fun <R : XdEntity> xdStringProp(
        trimmed: Boolean = false,
        dbName: String? = null,
        constraints: (PropertyConstraintBuilder<R, String>.() -> Unit)? = null
): XdProperty<R, String?> =
        XdProperty<R, String?>(XdPropertyKind.STRING, dbName, false, trimmed = trimmed, constraintBuilder = builder(constraints))

fun <R : XdEntity> xdRequiredStringProp(
        unique: Boolean = false,
        trimmed: Boolean = false,
        dbName: String? = null,
        default: ((R, KProperty<*>) -> String)? = null,
        constraints: (PropertyConstraintBuilder<R, String>.() -> Unit)? = null
): XdProperty<R, String> =
        XdProperty(XdPropertyKind.STRING, dbName, true, unique, trimmed, default, constraintBuilder = builder(constraints))

fun <R : XdEntity> xdBooleanProp(dbName: String? = null): XdProperty<R, Boolean> =
        XdProperty<R, Boolean>(XdPropertyKind.BOOLEAN, dbName, false, unsetValue = false)

fun <R : XdEntity> xdNullableBooleanProp(dbName: String? = null): XdProperty<R, Boolean?> =
        XdProperty<R, Boolean?>(XdPropertyKind.BOOLEAN, dbName, false)

fun <R : XdEntity> xdIntProp(
        dbName: String? = null,
        constraints: (PropertyConstraintBuilder<R, Int>.() -> Unit)? = null
): XdProperty<R, Int> =
        XdProperty<R, Int>(XdPropertyKind.INT, dbName, false, unsetValue = 0, constraintBuilder = builder(constraints))

fun <R : XdEntity> xdRequiredIntProp(
        unique: Boolean = false,
        dbName: String? = null,
        constraints: (PropertyConstraintBuilder<R, Int>.() -> Unit)? = null
): XdProperty<R, Int> =
        XdProperty<R, Int>(XdPropertyKind.INT, dbName, true, unique, unsetValue = 0, constraintBuilder = builder(constraints))

fun <R : XdEntity> xdRequiredLongProp(
        unique: Boolean = false,
        dbName: String? = null
): XdProperty<R, Long> =
        XdProperty<R, Long>(XdPropertyKind.LONG, dbName, true, unique)

fun <R : XdEntity> xdNullableLongProp(dbName: String? = null): XdProperty<R, Long?> =
        XdProperty<R, Long?>(XdPropertyKind.LONG, dbName, false)

fun <R : XdEntity> xdDateTimeProp(dbName: String? = null): XdProperty<R, DateTime?> =
        XdProperty<R, DateTime?>(XdPropertyKind.DATETIME, dbName, false)

fun <R : XdEntity> xdRequiredDateTimeProp(dbName: String? = null): XdProperty<R, DateTime> =
        XdProperty<R, DateTime>(XdPropertyKind.DATETIME, dbName, true)

fun <R : XdEntity> xdBlobProp(dbName: String? = null): XdProperty<R, InputStream?> =
        XdProperty<R, InputStream?>(XdPropertyKind.BLOB, dbName, false)

fun <R : XdEntity> xdRequiredBlobProp(dbName: String? = null): XdProperty<R, InputStream> =
        XdProperty<R, InputStream>(XdPropertyKind.BLOB, dbName, true)

fun <R : XdEntity> xdBlobStringProp(dbName: String? = null): XdProperty<R, String?> =
        XdProperty<R, String?>(XdPropertyKind.BLOB_STRING, dbName, false)

fun <R : XdEntity> xdRequiredBlobStringProp(dbName: String? = null): XdProperty<R, String> =
        XdProperty<R, String>(XdPropertyKind.BLOB_STRING, dbName, true)
