/*
 * Signals a password below the required strength score and keeps both the required score and the
 * zxcvbn result. toValidationException rebuilds them into a validation exception for an entity
 * property, with a detailed message and a shorter display message.
 */
package jetbrains.jetpass.userManagement.persistence.password

import com.nulabinc.zxcvbn.Strength

import jetbrains.exodus.database.TransientEntity

class WeakPasswordException(val referenceScore: Int, val strength: Strength) :
    RuntimeException("Cannot set the password, it is too weak") {

    fun toValidationException(entity: TransientEntity, propertyName: String): WeakPasswordValidationException {
        val message = buildString {
            append("Cannot set the password, it is too weak. ")
            append("Required strength score is ")
            append(referenceScore).append(". ")
            append("Actual score is ")
            append(strength.score)
            // The warning is added only when present: required 3 and actual 1 with no warning give
            // a message ending in "Required strength score is 3. Actual score is 1".
            if (!strength.feedback.warning.isNullOrEmpty()) {
                append(". ")
                append(strength.feedback.warning)
            }
        }
        val displayMessage = buildString {
            append("Password is too weak. ")
            if (!strength.feedback.warning.isNullOrEmpty()) {
                append(strength.feedback.warning)
                append(" ")
            }
            // With no suggestions, the display message ends right after the warning and its
            // trailing space.
            append(strength.feedback.suggestions.joinToString(" "))
        }
        return WeakPasswordValidationException(entity, propertyName, message, displayMessage, referenceScore, strength)
    }
}
