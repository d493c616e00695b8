package jetbrains.jetpass.dao.api

/**
 * Base of the errors raised when stored data cannot be read or written.
 */
open class DataAccessException(message: String? = null, cause: Throwable? = null) : RuntimeException(message, cause)
