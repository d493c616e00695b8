/*
 * Helpers that abort the current operation by throwing a user constraint error wrapped in a
 * ConstraintsValidationException, attaching the entity only when it has not been removed.
 */
package jetbrains.jetpass.userManagement.persistence

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import kotlinx.dnq.XdEntity

internal fun XdEntity.throwUserConstraintValidationException(message: String): Nothing {
    val e: UserConstraintValidationException
    if (this.isRemoved) {
        e = UserConstraintValidationException(message)
    } else {
        e = UserConstraintValidationException(message, this.entity as TransientEntity)
    }
    throw ConstraintsValidationException(e)
}


internal fun XdEntity.throwIndestructible(name: String? = null): Nothing {
    // With name "User" the message reads "This entity [User] is not destroyable!"; without a name,
    // two spaces are left between the words.
    throwUserConstraintValidationException("This entity ${name?.let { "[$it]" } ?: ""} is not destroyable!")
}
