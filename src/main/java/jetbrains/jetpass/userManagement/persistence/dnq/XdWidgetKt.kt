@file:JvmName("XdWidgetKt")

package jetbrains.jetpass.userManagement.persistence.dnq

private val LINE_SEPARATOR_REGEX = "\r?\n".toRegex()

/**
 * Splits on LF or CRLF, trims each line and drops blank ones. A null value gives an empty list.
 */
internal fun String?.toApplicationNames(): List<String> {
    return this?.split(LINE_SEPARATOR_REGEX)
        ?.map(String::trim)
        ?.filter(String::isNotEmpty)
        ?: listOf()
}

/**
 * Newlines inside a name become spaces, so each element stays one line and survives the split on
 * reading. Example: ["a\nb", "c"] is stored as "a b\nc".
 */
internal fun Iterable<String>.toApplicationName(): String {
    return this
        .map { it.replace(LINE_SEPARATOR_REGEX, " ") }
        .joinToString("\n")
}
