/*
 * Translates zxcvbn feedback into this application's own message ids. getMessageId reads the raw
 * warning and suggestion keys and picks a constant from the warning. For the similar-password and
 * common-name warnings it refines that constant by the first matching suggestion. The private
 * component functions at the end let the feedback be destructured into warning and suggestions.
 */
package jetbrains.jetpass.userManagement.persistence.password

import com.nulabinc.zxcvbn.Feedback
import com.nulabinc.zxcvbn.Strength

object PasswordStrengthSuggester {

    /**
     * Message ids returned by getMessageId; each SIMILAR_* and NAME_* variant appends a suffix to
     * its base id, giving for example weak.password.similar.capitalized.
     */
    val LIKE_AAA = "weak.password.likeAAA"
    val LIKE_ABCABCABC = "weak.password.likeABCABCABC"
    val STRAIGHT_ROWS_OF_KEYS = "weak.password.straightRowsOfKeys"
    val SHORT_KEYBOARD_PATTERNS = "weak.password.shortKeyboardPatterns"
    val LIKE_ABC_OR_654 = "weak.password.likeABCor654"
    val RECENT_YEARS = "weak.password.recentYears"
    val DATES = "weak.password.dates"
    val TOP10 = "weak.password.top10"
    val TOP100 = "weak.password.top100"
    val VERY_COMMON = "weak.password.veryCommon"
    val SIMILAR = "weak.password.similar"
    val SIMILAR_CAPITALIZED = "$SIMILAR.capitalized"
    val SIMILAR_ALL_UPPERCASED = "$SIMILAR.allUppercase"
    val SIMILAR_REVERSED = "$SIMILAR.reversed"
    val SIMILAR_L33T = "$SIMILAR.l33t"
    val WIKIPEDIA = "weak.password.wikipedia"
    val NAME = "weak.password.name"
    val NAME_CAPITALIZED = "$NAME.capitalized"
    val NAME_ALL_UPPERCASED = "$NAME.allUppercase"
    val NAME_REVERSED = "$NAME.reversed"
    val NAME_L33T = "$NAME.l33t"
    val TOO_SHORT = "weak.password.tooShort"

    /**
     * Exposed as a static method so Java callers can use it without going through the object
     * instance.
     */
    @JvmStatic
    fun getMessageId(passwordStrength: Strength): String {
        // Keys rather than localized texts are compared, so the matches below do not depend on a
        // locale.
        val (warning, suggestions) = passwordStrength.feedback.withResourceBundle(null)
        // Any warning not listed, including a null warning, falls through to TOO_SHORT.
        return when (warning) {
            "feedback.repeat.warning.likeAAA" -> LIKE_AAA
            "feedback.repeat.warning.likeABCABCABC" -> LIKE_ABCABCABC
            "feedback.spatial.warning.straightRowsOfKeys" -> STRAIGHT_ROWS_OF_KEYS
            "feedback.spatial.warning.shortKeyboardPatterns" -> SHORT_KEYBOARD_PATTERNS
            "feedback.sequence.warning.likeABCor6543" -> LIKE_ABC_OR_654
            "feedback.regex.warning.recentYears" -> RECENT_YEARS
            "feedback.date.warning.dates" -> DATES
            "feedback.dictionary.warning.passwords.top10" -> TOP10
            "feedback.dictionary.warning.passwords.top100" -> TOP100
            "feedback.dictionary.warning.passwords.veryCommon" -> VERY_COMMON
            "feedback.dictionary.warning.passwords.similar" ->
                when {
                    // The checks run in this order, so the first listed suggestion wins:
                    // suggestions holding both capitalization and l33t give SIMILAR_CAPITALIZED,
                    // and none of the four gives plain SIMILAR.
                    suggestions.contains("feedback.dictionary.suggestions.capitalization") -> SIMILAR_CAPITALIZED
                    suggestions.contains("feedback.dictionary.suggestions.allUppercase") -> SIMILAR_ALL_UPPERCASED
                    suggestions.contains("feedback.dictionary.suggestions.reversed") -> SIMILAR_REVERSED
                    suggestions.contains("feedback.dictionary.suggestions.l33t") -> SIMILAR_L33T
                    else -> SIMILAR
                }
            "feedback.dictionary.warning.englishWikipedia.itself" -> WIKIPEDIA
            "feedback.dictionary.warning.etc.namesThemselves" -> NAME
            "feedback.dictionary.warning.etc.namesCommon" ->
                when {
                    // Same precedence as the similar-password branch; the namesThemselves warning
                    // above never gets a variant.
                    suggestions.contains("feedback.dictionary.suggestions.capitalization") -> NAME_CAPITALIZED
                    suggestions.contains("feedback.dictionary.suggestions.allUppercase") -> NAME_ALL_UPPERCASED
                    suggestions.contains("feedback.dictionary.suggestions.reversed") -> NAME_REVERSED
                    suggestions.contains("feedback.dictionary.suggestions.l33t") -> NAME_L33T
                    else -> NAME
                }
            else -> TOO_SHORT
        }
    }
}

// The warning and suggestion keys, as given by a feedback without a resource bundle
private operator fun Feedback.component1(): String? = warning

private operator fun Feedback.component2(): List<String> = suggestions
