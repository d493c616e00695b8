package jetbrains.jetpass.api

/**
 * A former id of an API object, with the action that retired it.
 */
interface Alias {
    /**
     * Both may be null; nothing here requires an alias to carry an id.
     */
    val id: String?
    val action: String?
}
