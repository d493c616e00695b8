// Stand-in for the jetbrains.exodus entity store (in memory): only the members this project calls.
package jetbrains.exodus.bindings

import java.io.Serializable
import java.util.TreeSet

/**
 * A sorted set of comparable items that can itself be stored as a property value.
 * Sets compare item by item in sorted order, then by size.
 */
class ComparableSet<T : Comparable<T>>(items: Iterable<T> = emptyList()) : Comparable<ComparableSet<T>>, Iterable<T>, Serializable {

    private val set = TreeSet<T>().apply { items.forEach { add(it) } }

    fun addItem(item: T): Boolean = set.add(item)

    fun removeItem(item: T): Boolean = set.remove(item)

    fun containsItem(item: T): Boolean = set.contains(item)

    fun isEmpty(): Boolean = set.isEmpty()

    fun isNotEmpty(): Boolean = set.isNotEmpty()

    fun size(): Int = set.size

    fun copy(): ComparableSet<T> = ComparableSet(set)

    override fun iterator(): Iterator<T> = set.iterator()

    override fun compareTo(other: ComparableSet<T>): Int {
        val mine = set.iterator()
        val theirs = other.set.iterator()
        while (mine.hasNext() && theirs.hasNext()) {
            val c = mine.next().compareTo(theirs.next())
            if (c != 0) return c
        }
        return set.size.compareTo(other.set.size)
    }

    override fun equals(other: Any?): Boolean = other is ComparableSet<*> && other.set == set

    override fun hashCode(): Int = set.hashCode()

    override fun toString(): String = set.toString()

    companion object {
        private const val serialVersionUID = 1L
    }
}
