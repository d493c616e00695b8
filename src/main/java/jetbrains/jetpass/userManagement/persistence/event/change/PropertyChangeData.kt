/*
 * Records a property change as an old and a new value; it merges by keeping itself, prints as "old
 * -> new" and becomes a stored field change.
 */
package jetbrains.jetpass.userManagement.persistence.event.change

import java.io.Serializable
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdSerializedFieldChange

class PropertyChangeData(
  fieldName: String,
  fieldType: String?,
  oldValue: Comparable<*>?,
  newValue: Comparable<*>?
) : FieldChangeData(fieldName, fieldType) {
  override fun getMergeID() = fieldName

  override fun merge(that: FieldChangeData) = this

  override fun createFieldChange() = XdSerializedFieldChange.new(this)

  override fun <A : Appendable> print(appendable: A, indent: Int): A {
    var result = super.print(appendable, indent)
    result.append("$oldValue -> $newValue")
    return result
  }

  /**
   * Only non-null values pass through eraseValue; null stays null.
   */
  override fun erase(eraseValue: (Comparable<*>) -> Comparable<*>) = PropertyChangeData(
    fieldName,
    fieldType,
    (oldValue as Comparable<*>?)?.let(eraseValue),
    (newValue as Comparable<*>?)?.let(eraseValue)
  )

  /**
   * Values arrive as Comparable but are stored as Serializable, so construction throws
   * ClassCastException for a value that is not Serializable.
   */
  val oldValue: Serializable? = oldValue as Serializable?
  val newValue: Serializable? = newValue as Serializable?

  companion object {
    private const val serialVersionUID: Long = 42
  }


}
