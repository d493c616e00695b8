/*
 * Records a change to a link field as lists of removed and added entity data that can be
 * serialized and turned into a stored field change. When built from live entities, those entities
 * are also held in transient fields. After deserialization, the link getters rebuild them from
 * each data item's target. Merging prefers an aggregation change on the same field over a link
 * change.
 */
package jetbrains.jetpass.userManagement.persistence.event.change

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdSerializedFieldChange
import mu.KLogging
import kotlin.jvm.Transient
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

/**
 * Entities with a UUID keep their uuid and presentation in IdEntityData, other entities get plain
 * EntityData, and a null entity maps to null.
 */
private fun Entity?.toData(): EntityData? = when (val xdEntity = this?.toXd<XdEntity>()) {
  is XdUUIDObject -> IdEntityData(xdEntity.uuid, xdEntity.presentation, xdEntity.entityId.typeId, xdEntity.entityId)
  null -> null
  else -> EntityData(null, xdEntity.entityId.typeId, xdEntity.entityId)
}

/**
 * A null iterable yields an empty list, and entities whose conversion returns null are dropped.
 */
internal fun Iterable<Entity>?.toDataList(): List<EntityData> = this?.mapNotNull { it.toData() } ?: emptyList()

class LinkChangeData private constructor(
  fieldName: String,
  fieldType: String,
  val removed: Iterable<EntityData>,
  val added: Iterable<EntityData>
) : FieldChangeData(fieldName, fieldType) {

  // Original entities, kept only in memory; after deserialization they are resolved from the entity data
  @Transient
  private var _addedLinks: Iterable<Entity>? = null

  @Transient
  private var _removedLinks: Iterable<Entity>? = null

  // Falls back to resolving each data item's target, skipping items whose target is null.
  val addedLinks: Iterable<Entity>
    get() = this._addedLinks ?: this.added.mapNotNull { it.target }

  val removedLinks: Iterable<Entity>
    get() = this._removedLinks ?: this.removed.mapNotNull { it.target }

  override fun createFieldChange() = XdSerializedFieldChange.new(this)

  override fun getMergeID() = fieldName

  // When both changes target the same field, an aggregation change replaces this one; any other
  // change leaves this one.
  override fun merge(that: FieldChangeData) =
    if (that is AggregationChangeData) {
      logger.debug { "Found conflicting field change $fieldName. Link vs Aggregation -> Aggregation" }
      that
    } else {
      this
    }

  override fun <A : Appendable> print(appendable: A, indent: Int): A {
    var result = super.print(appendable, indent)
    result.append("[")
    removed.joinTo(result)
    result.append("] -> [")
    added.joinTo(result)
    result.append("]")
    return result
  }

  // Shares the in-memory entities with the copy; throws if fieldType is null.
  fun copy(fieldName: String): LinkChangeData {
    val data = LinkChangeData(fieldName, fieldType!!, removed, added)
    data._addedLinks = this._addedLinks
    data._removedLinks = this._removedLinks
    return data
  }

  // The erased copy carries no in-memory entities, and a null fieldType becomes an empty string.
  override fun erase(eraseValue: (Comparable<*>) -> Comparable<*>) = LinkChangeData(
    fieldName,
    fieldType ?: "",
    removed.map { it.erase(eraseValue) },
    added.map { it.erase(eraseValue) }
  )

  companion object : KLogging() {
    fun fromEntityData(fieldName: String, fieldType: String, removed: EntityData?, added: EntityData?) = LinkChangeData(
      fieldName,
      fieldType,
      listOfNotNull(removed),
      listOfNotNull(added)
    )

    // Keeps the given entities so addedLinks and removedLinks return them without resolving
    // targets.
    fun fromEntityDataIterable(fieldName: String, fieldType: String, removed: Iterable<Entity>?, added: Iterable<Entity>?) =
      LinkChangeData(fieldName, fieldType, removed.toDataList(), added.toDataList()).apply {
        _addedLinks = added
        _removedLinks = removed
      }

    private const val serialVersionUID: Long = 42
  }


}
