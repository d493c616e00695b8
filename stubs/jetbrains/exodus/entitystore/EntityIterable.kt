// Stand-in for the jetbrains.exodus entity store (in memory): only the members this project calls.
package jetbrains.exodus.entitystore

/**
 * A result of entities. Evaluated again on every use, so it sees the changes made since it was created.
 */
interface EntityIterable : Iterable<Entity> {
    fun size(): Long
    fun isEmpty(): Boolean
    fun skip(number: Int): EntityIterable
    fun take(number: Int): EntityIterable
    /** The first entity or null. */
    val first: Entity?
    /** Entities of this and of [right], each once (by id), in that order. */
    fun union(right: EntityIterable): EntityIterable
}
