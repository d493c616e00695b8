package jetbrains.jetpass.avatar

/**
 * The default icon of a project without an uploaded one: a rounded square in a colour picked by
 * the project key, with the initials of the project name (or of the key, if the name has no
 * letters or digits).
 */
object ProjectIconGenerator {
    /**
     * Used for width, height and viewBox; the font size of 16 does not scale with it.
     */
    private const val SIZE = 40

    private val COLOURS = listOf(
            "#e85450", "#f17a2c", "#e4a70b", "#5fab32", "#1a9e8f",
            "#2f8fdc", "#3f67d9", "#7c5bd6", "#b652c9", "#d94f8d"
    )

    @JvmStatic
    fun generateIcon(key: String, name: String): String {
        // floorMod keeps the index in 0..9 for a negative hash, so a hashCode of -3 picks index 7.
        // The same key always gets the same colour.
        val colour = COLOURS[Math.floorMod(key.hashCode(), COLOURS.size)]
        // A name like "--" has no initials, so the key's are used; if neither has any, the text is
        // empty.
        val text = initials(name).ifEmpty { initials(key) }
        return """<svg xmlns="http://www.w3.org/2000/svg" width="$SIZE" height="$SIZE" viewBox="0 0 $SIZE $SIZE">""" +
                """<rect width="$SIZE" height="$SIZE" rx="4" fill="$colour"/>""" +
                """<text x="50%" y="50%" dy=".35em" text-anchor="middle" fill="#ffffff" """ +
                """font-family="Arial, Helvetica, sans-serif" font-size="16" font-weight="bold">$text</text></svg>"""
    }

    /**
     * The first letter or digit of the first two words, upper-cased: "Sales Portal" gives "SP",
     * "website" gives "W". Only letters and digits are used, so the text needs no XML escaping.
     */
    private fun initials(text: String): String = text
            .split(Regex("[^\\p{L}\\p{N}]+"))
            .filter { it.isNotEmpty() }
            .take(2)
            .joinToString("") { it.first().uppercase() }
}
