package jetbrains.jetpass.userManagement.persistence.event.change

import java.io.Serializable
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdFieldChange

/**
 * Base for serializable per-field change records; subclasses set the merge identity, the pairwise
 * merge, conversion to XdFieldChange, and erasure.
 */
abstract class FieldChangeData(val fieldName: String, val fieldType: String?) : Serializable {
    companion object {
        private const val serialVersionUID = 42L

        /**
         * Groups both sequences by merge ID, with keys in order of first appearance, and folds
         * each group left to right. For example, a and b from first and c from second with one ID
         * give a.merge(b).merge(c).
         */
        @JvmStatic
        fun mergeRecursively(first: Sequence<FieldChangeData>, second: Sequence<FieldChangeData>): List<FieldChangeData> =
            (first + second).groupBy { it.getMergeID() }.values.map { it.reduce { a, b -> a.merge(b) } }
    }

    abstract fun getMergeID(): String

    abstract fun merge(that: FieldChangeData): FieldChangeData
    abstract fun createFieldChange(): XdFieldChange

    override fun toString(): String = print(StringBuilder(), 0).toString()

    /**
     * Writes only the header "name[type]: ", with no newline.
     */
    open fun <A : Appendable> print(appendable: A, indent: Int): A = appendable.apply { append("${"\t".repeat(indent)}$fieldName[$fieldType]: ") }

    abstract fun erase(eraseValue: (Comparable<*>) -> Comparable<*>): FieldChangeData
}
