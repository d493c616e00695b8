package jetbrains.jetpass.dao.api

/**
 * A write was refused. The optional code names the reason for clients.
 */
open class DataWriteException(val code: String?, message: String) : DataAccessException(message) {
    /**
     * Leaves the code null when a refusal has no reason to name for clients.
     */
    constructor(message: String) : this(null, message)
}
