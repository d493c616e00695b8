/*
 * Validation error for a too-weak password property, keeping the required score and zxcvbn result
 * alongside the inherited messages.
 */
package jetbrains.jetpass.userManagement.persistence.password

import com.nulabinc.zxcvbn.Strength

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.exceptions.SimplePropertyValidationException

class WeakPasswordValidationException(
    entity: TransientEntity,
    propertyName: String,
    message: String,
    displayMessage: String,
    val referenceScore: Int,
    val strength: Strength
) : SimplePropertyValidationException(message, displayMessage, entity, propertyName) {

    /**
     * Recomputed from strength on every access rather than stored.
     */
    val messageId get() = PasswordStrengthSuggester.getMessageId(strength)
}
