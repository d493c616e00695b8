package jetbrains.jetpass.pojo.api.authority.profile

object EmailUtils {
    /**
     * An address "local@domain" without anchors, so it can be embedded in larger patterns. The
     * local part is dot-separated atoms; the domain is dot-separated labels of letters, digits and
     * inner hyphens.
     */
    @JvmField
    val EMAIL_PATTERN = Regex(
            """[\w!#$%&'*+/=?^`{|}~-]+(?:\.[\w!#$%&'*+/=?^`{|}~-]+)*@(?:[\p{L}\p{N}](?:[\p{L}\p{N}-]*[\p{L}\p{N}])?\.)*[\p{L}\p{N}](?:[\p{L}\p{N}-]*[\p{L}\p{N}])?"""
    )

    /**
     * The local part of an email address, or null if the value is not an email address.
     */
    fun getUsernameFromEmail(email: String?): String? =
            if (email != null && EMAIL_PATTERN.matches(email)) email.substringBeforeLast('@') else null

    /**
     * The local part if the value is an email address, otherwise the value itself ("" for null).
     */
    fun getUsernameOrEmail(value: String?): String = getUsernameFromEmail(value) ?: value ?: ""
}
