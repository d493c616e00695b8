package jetbrains.jetpass.userManagement.persistence.dnq

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.firstOrNull

/**
 * Delegate to the single entity of this type: returns the first existing one or creates it with [init].
 * Creation is not guarded against concurrent access.
 * To prevent problems create singleton as soon as possible
 */
fun <E : XdEntity> XdEntityType<E>.xdSingleton(init: (E.() -> Unit)? = null): ReadOnlyProperty<Any?, E> {
    return object : ReadOnlyProperty<Any?, E> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): E {
            // The store is queried on every read and nothing is cached, so a deleted entity is
            // recreated on the next read. A null init creates it with no setup.
            return this@xdSingleton.all().firstOrNull() ?: this@xdSingleton.new(init ?: {})
        }
    }
}
