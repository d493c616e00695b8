package jetbrains.jetpass.locale

import jetbrains.jetpass.api.settings.Locale
import org.springframework.stereotype.Component

/**
 * The UI languages the application offers, by IETF language tag. Tags are matched without regard
 * to case or to '-' against '_'; a tag with a region that is not offered falls back to its
 * language ("de-AT" gives "de", "pt" gives "pt-BR").
 */
@Component("localeManager")
class LocaleContainer {
    /**
     * SUPPORTED_TAGS is in the companion, which is set up before this instance initializer runs.
     */
    private val locales = SUPPORTED_TAGS.map { LocaleImpl(it) }

    /**
     * The first tag, "en", is the default; reordering SUPPORTED_TAGS changes the fallback.
     */
    private val default: Locale = locales.first()

    /**
     * The supported locale for the tag, or the default (English) if the tag is null or not supported.
     */
    fun fromTag(tag: String?): Locale = tag?.let { fromTagNullable(it) } ?: default

    /**
     * The supported locale for the tag, or null if the tag is not supported.
     */
    fun fromTagNullable(tag: String): Locale? {
        // forLanguageTag reads only '-', hence the replace: "pt_br" gives pt-BR.
        val requested = java.util.Locale.forLanguageTag(tag.trim().replace('_', '-'))
        // An unparsable tag yields an empty language and is treated as unsupported.
        if (requested.language.isEmpty()) return null
        // Exact tag first, then language alone: "zh-TW" gives "zh-CN" and "en-US" gives "en".
        return locales.firstOrNull { it.name.equals(requested.toLanguageTag(), ignoreCase = true) }
            ?: locales.firstOrNull { java.util.Locale.forLanguageTag(it.name).language == requested.language }
    }

    private class LocaleImpl(override val name: String) : Locale

    companion object {
        /**
         * The first one is the default.
         */
        private val SUPPORTED_TAGS = listOf("en", "de", "es", "fr", "ja", "ko", "pt-BR", "ru", "zh-CN")
    }
}
