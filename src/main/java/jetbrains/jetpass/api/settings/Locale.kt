package jetbrains.jetpass.api.settings

/**
 * A UI language, named by its tag such as "en" or "de".
 */
interface Locale {
    /**
     * Nullable here, though LocaleContainer only creates locales that have a tag.
     */
    val name: String?
}
