// Stand-in for the jetbrains.exodus entity store (in memory): only the members this project calls.
package jetbrains.exodus.entitystore

/**
 * A named counter of the store. It is not rolled back with transactions, so a value is never handed out twice.
 * A new sequence reads 0; its first increment returns 1.
 */
class Sequence internal constructor(private val store: PersistentEntityStoreImpl, val name: String) {
    fun increment(): Long = store.incrementSequence(name)
    fun get(): Long = store.getSequenceValue(name)
    fun set(value: Long) = store.setSequenceValue(name, value)
}
