// Stand-in for the jetbrains.exodus entity store (in memory): only the members this project calls.
package jetbrains.exodus.env

/**
 * Thrown when a read-only transaction is asked to write.
 */
open class ReadonlyTransactionException(message: String) : RuntimeException(message) {
    constructor() : this("Can't write in a read-only transaction")
}
