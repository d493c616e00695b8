package jetbrains.jetpass.api

/**
 * An API object with a UUID and the ids it was known by before.
 */
interface IdItem {
    /**
     * Both may return null, so callers check before using either value.
     */
    fun getId(): String?
    fun getAliases(): Iterable<Alias>?
}
