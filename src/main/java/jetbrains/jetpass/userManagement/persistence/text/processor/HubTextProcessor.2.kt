package jetbrains.jetpass.userManagement.persistence.text.processor

import jetbrains.exodus.bindings.ComparableSet
import kotlinx.dnq.XdEntity

fun XdEntity.getTextIndex(): ComparableSet<String> {
    // Returns an empty set when the property is absent or not a ComparableSet, so callers never
    // get null.
    return entity.getProperty("\$text_index\$") as? ComparableSet<String> ?: ComparableSet()
}
