// Stand-in for the DNQ session-layer exceptions (jetbrains.exodus.database.exceptions): only the members this project calls.
package jetbrains.exodus.database.exceptions

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity

open class DataIntegrityViolationException(
        message: String,
        val displayMessage: String = message,
        val entity: Entity? = null
) : RuntimeException(message)

open class ConstraintsValidationException(vararg causes: DataIntegrityViolationException) :
        RuntimeException(causes.joinToString("\n") { it.message ?: "" }) {

    val causes: List<DataIntegrityViolationException> = causes.toList()

    init {
        causes.firstOrNull()?.let { initCause(it) }
    }
}

open class UserConstraintValidationException(message: String, entity: TransientEntity? = null) :
        DataIntegrityViolationException(message, message, entity)

open class SimplePropertyValidationException(
        message: String,
        displayMessage: String,
        entity: TransientEntity?,
        val propertyName: String
) : DataIntegrityViolationException(message, displayMessage, entity)

open class NullPropertyException(entity: TransientEntity, val propertyName: String) :
        DataIntegrityViolationException("Property [$propertyName] of [$entity] can't be empty",
                "Value for $propertyName is required", entity)

open class UniqueIndexViolationException(entity: Entity?, val propertyNames: List<String>) :
        DataIntegrityViolationException("Unique constraint violation: $propertyNames of [$entity]",
                "Value should be unique: ${propertyNames.joinToString()}", entity)

open class CantRemoveEntityException(
        entity: Entity,
        displayMessage: String,
        val entityPresentation: String,
        val incomingLinks: List<List<String>>
) : DataIntegrityViolationException("Can't remove $entityPresentation: $displayMessage", displayMessage, entity)
