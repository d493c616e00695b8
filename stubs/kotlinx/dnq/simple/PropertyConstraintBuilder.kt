// Stand-in for kotlinx.dnq.simple (property constraint builder and its built-in constraints): only the members this project calls.
package kotlinx.dnq.simple

import com.jetbrains.teamsys.dnq.database.PropertyConstraint
import kotlinx.dnq.XdEntity
import java.net.URI

/**
 * Collects the constraints of one property; they are checked at flush.
 */
class PropertyConstraintBuilder<R : XdEntity, T> {
    val constraints: MutableList<PropertyConstraint<T>> = mutableListOf()

    /** When set, the property is required whenever the predicate holds at flush. */
    var requireIfPredicate: (R.() -> Boolean)? = null
}

fun <R : XdEntity> PropertyConstraintBuilder<R, *>.requireIf(predicate: R.() -> Boolean) {
    requireIfPredicate = predicate
}

/**
 * Only Int properties take min here, unlike the library, whose min also applies to the other
 * number types such as Long.
 */
fun <R : XdEntity> PropertyConstraintBuilder<R, Int>.min(min: Long, message: String? = null) {
    constraints.add(object : PropertyConstraint<Int>() {
        override fun isValid(value: Int?) = value == null || value >= min

        override fun getExceptionMessage(propertyName: String, propertyValue: Int?) =
                "$propertyName should be at least $min but was $propertyValue"

        override fun getDisplayMessage(propertyName: String, propertyValue: Int?) =
                message ?: "should be at least $min"
    })
}

fun <R : XdEntity> PropertyConstraintBuilder<R, String>.containsNone(chars: String, message: String? = null) {
    constraints.add(object : PropertyConstraint<String>() {
        override fun isValid(value: String?) = value == null || value.none { it in chars }

        override fun getExceptionMessage(propertyName: String, propertyValue: String?) =
                "$propertyName shouldn't contain characters $chars but was $propertyValue"

        override fun getDisplayMessage(propertyName: String, propertyValue: String?) =
                message ?: "shouldn't contain characters $chars"
    })
}

/**
 * The pattern must be given here, unlike the library's email, which falls back to a default
 * address pattern.
 */
fun <R : XdEntity> PropertyConstraintBuilder<R, String>.email(pattern: Regex, message: String? = null) {
    constraints.add(object : PropertyConstraint<String>() {
        override fun isValid(value: String?) = value == null || pattern.matches(value)

        override fun getExceptionMessage(propertyName: String, propertyValue: String?) =
                "$propertyName should be valid email but was $propertyValue"

        override fun getDisplayMessage(propertyName: String, propertyValue: String?) =
                message ?: "is not a valid email"
    })
}

fun <R : XdEntity> PropertyConstraintBuilder<R, String>.url(message: String? = null) {
    constraints.add(jetbrains.exodus.entitystore.constraints.url().also { if (message != null) it.message = message })
}

fun <R : XdEntity> PropertyConstraintBuilder<R, String>.uri(message: String? = null) {
    constraints.add(object : PropertyConstraint<String>() {
        override fun isValid(value: String?) = value == null || try { URI(value); true } catch (e: Exception) { false }

        override fun getExceptionMessage(propertyName: String, propertyValue: String?) =
                "$propertyName should be valid uri but was $propertyValue"

        override fun getDisplayMessage(propertyName: String, propertyValue: String?) =
                message ?: "is not a valid URI"
    })
}
