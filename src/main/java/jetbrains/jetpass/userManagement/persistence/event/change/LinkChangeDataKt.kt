@file:JvmName("LinkChangeDataKt")

package jetbrains.jetpass.userManagement.persistence.event.change

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

/**
 * UUID objects keep their uuid and presentation; other entities keep only the type and entity id.
 */
private fun Entity?.toData(): EntityData? = when (val xdEntity = this?.toXd<XdEntity>()) {
  is XdUUIDObject -> IdEntityData(xdEntity.uuid, xdEntity.presentation, xdEntity.entityId.typeId, xdEntity.entityId)
  null -> null
  else -> EntityData(null, xdEntity.entityId.typeId, xdEntity.entityId)
}

/**
 * A null iterable gives an empty list, and entities that map to null are dropped.
 */
internal fun Iterable<Entity>?.toDataList(): List<EntityData> = this?.mapNotNull { it.toData() } ?: emptyList()
