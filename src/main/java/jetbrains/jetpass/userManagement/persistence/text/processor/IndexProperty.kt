/*
 * Turns one string property of a stored entity into a set of lowercase, non-blank tokens using the
 * given tokenizer.
 */
package jetbrains.jetpass.userManagement.persistence.text.processor

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.exodus.entitystore.Entity

class IndexProperty(
        val propertyName: String,
        private val tokenizer: Tokenizer
) {
    fun getValue(entity: Entity): Set<String> {
        // A missing or non-string value becomes null through the safe cast and yields an empty
        // set.
        return when (val value = PrimitiveAssociationSemantics.get(entity, propertyName, null) as? String) {
            null -> emptySet()
            else -> value.toLowerCase().let {
                tokenizer.tokenize(it).filter(String::isNotBlank).toSet()
            }
        }
    }
}
