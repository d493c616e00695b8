/*
 * Base for integrity violations that carry a code, an optional field name and message parameters;
 * the display message defaults to the message, and the entity defaults to none.
 */
package jetbrains.jetpass.userManagement.persistence

import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.exodus.entitystore.Entity

abstract class HubConstraintValidationException(
        val code: String,
        message: String,
        displayMessage: String = message,
        entity: Entity? = null,
        val field: String? = null,
        val parameters: Map<String, String> = mapOf(),
        cause: Throwable? = null
) : DataIntegrityViolationException(message, displayMessage, entity) {

    init {
        cause?.let { initCause(it) }
    }
}
