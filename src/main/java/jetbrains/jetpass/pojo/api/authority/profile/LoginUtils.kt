package jetbrains.jetpass.pojo.api.authority.profile

import java.net.URI

/**
 * Rules for user logins: a login is a non-empty string of letters, digits and the characters
 * ". _ -". A counter that makes a taken login unique is a trailing number ("bob" -> "bob2").
 */
object LoginUtils {
    private const val ALLOWED_SYMBOLS = "._-"
    private const val REPLACEMENT = '_'

    private fun isAllowed(c: Char) = c.isLetterOrDigit() || c in ALLOWED_SYMBOLS

    fun isValidLogin(login: String?): Boolean = getErrorReason(login) == null

    /**
     * Why the login is not valid, or null if it is.
     */
    fun getErrorReason(login: String?): String? {
        if (login.isNullOrEmpty()) return "login is empty"
        // Only the first forbidden character is reported; with none, the login is valid.
        val forbidden = login.firstOrNull { !isAllowed(it) } ?: return null
        // Whitespace gets its own message without quoting the character.
        return if (forbidden.isWhitespace()) "login contains whitespace"
        else "login contains forbidden character '$forbidden'; only letters, digits and '$ALLOWED_SYMBOLS' are allowed"
    }

    /**
     * Turns free text into a valid login: every run of forbidden characters becomes one '_', and
     * '_' is trimmed from both ends. Null or text without allowed characters gives "".
     */
    fun fix(text: String?): String {
        if (text == null) return ""
        val result = StringBuilder()
        for (c in text.trim()) {
            if (isAllowed(c)) {
                result.append(c)
            } else if (result.isNotEmpty() && result.last() != REPLACEMENT) {
                // Appended only after an allowed character, so a leading run adds nothing and each
                // run becomes one '_': " a b!" trims to "a b!", builds "a_b_", returns "a_b".
                result.append(REPLACEMENT)
            }
        }
        // Removes the '_' left by a trailing forbidden run, and any '_' the text itself began or
        // ended with.
        return result.trim(REPLACEMENT).toString()
    }

    /**
     * The login with its counter replaced by [counter]: "bob", 2 -> "bob2"; "bob2", 3 -> "bob3".
     */
    fun increment(login: String, counter: Int): String = cutLoginCounter(login) + counter

    /**
     * The login without a trailing counter; a login made only of digits is kept whole.
     */
    fun cutLoginCounter(login: String): String = login.trimEnd { it.isDigit() }.ifEmpty { login }

    /**
     * For a URI-like value (e.g. an OpenID identity "https://openid.example.com/users/bob"), the
     * last non-empty path segment, or the host when the path is empty. Other values are returned
     * unchanged.
     */
    fun tryStripFromUri(value: String?): String? {
        // Values without "://", such as plain logins, are returned untouched.
        if (value == null || !value.contains("://")) return value
        val uri = try {
            URI(value.trim())
        } catch (e: Exception) {
            // Text that looks like a URI but does not parse is returned unchanged instead of
            // failing.
            return value
        }
        val segment = uri.path?.split('/')?.lastOrNull { it.isNotEmpty() }
        return segment ?: uri.host ?: value
    }
}
