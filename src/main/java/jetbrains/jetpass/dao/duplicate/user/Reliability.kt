package jetbrains.jetpass.dao.duplicate.user

/**
 * How reliable a duplicate-user match must be, weakest first; compared by order.
 */
enum class Reliability {
    SOMETHING,
    NAME_EMAIL
}
