package jetbrains.jetpass.api

/**
 * Versions of the event API. An event can be ignored since a version; the stored code 0 means
 * "not ignored", so every code here is non-zero.
 */
enum class APIVersion(private val code: Int) {
    NEW_TEAMS(1);

    fun toInt(): Int = code

    companion object {
        /**
         * Null for code 0 and for any code no constant has.
         */
        @JvmStatic
        fun fromInt(code: Int): APIVersion? = values().firstOrNull { it.code == code }
    }
}
