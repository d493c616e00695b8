package jetbrains.jetpass.core.net

/**
 * Reads and writes the multi-value URI strings stored in one property: one URI per line.
 */
object UriDecoder {
    /**
     * Values are split only on "\n"; a "\r" left by CRLF text is removed by the trim. " a \n\n b "
     * gives a and b.
     */
    const val SEPARATOR = "\n"

    /**
     * Items are trimmed and empty ones dropped; null gives no items.
     */
    fun splitAndTrim(value: String?): Iterable<String> =
            value?.split(SEPARATOR)?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

    /**
     * Null when no non-empty item is left, so an empty list clears the stored value.
     */
    fun toString(values: Iterable<String>): String? =
            values.map { it.trim() }.filter { it.isNotEmpty() }.joinToString(SEPARATOR).ifEmpty { null }

    /**
     * Normalizes a stored value: trimmed items, no empty lines, no repeats.
     */
    fun fix(value: String): String? = toString(splitAndTrim(value).distinct())
}
