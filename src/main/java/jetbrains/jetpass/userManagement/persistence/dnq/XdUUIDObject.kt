/*
 * Gives persistent entities a unique, trimmed UUID that cannot change once set, and keeps a list
 * of UUIDs taken over from objects merged into them. Deleting with a successor moves the old
 * object's UUID and history onto the successor before it is removed.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import java.util.UUID

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.throwUserConstraintValidationException

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.getOldValue
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdRequiredStringProp

abstract class XdUUIDObject(entity: Entity) : XdEntity(entity) {
    var uuid by xdRequiredStringProp(unique = true, trimmed = true)

    val history: XdMutableQuery<XdHistoryUUID> by xdChildren0_N(XdHistoryUUID::parent)

    companion object : XdUUIDObjectNaturalEntityType<XdUUIDObject>("UUIDObject")

    override fun beforeFlush() {
        super.beforeFlush()
        // Once set, the UUID must stay stable
        if (hasChanges(XdUUIDObject::uuid) && getOldValue(XdUUIDObject::uuid) != null) {
            throwUserConstraintValidationException("UUID change is not allowed")
        }
    }

    open val presentation: String
        get() = uuid

    fun initUUID(uuid: String? = null) {
        this.uuid = uuid ?: UUID.randomUUID().toString()
    }

    open fun delete(successor: XdUUIDObject?, action: XdMergeAction) {
        // This runs before delete(), so this object's history and UUID are read while it still
        // exists.
        successor?.takeHistory(this, action)
        delete()
    }

    fun takeHistory(from: XdUUIDObject, action: XdMergeAction) {
        // Copies every inherited record and then adds the source's own UUID, so merging A into B
        // and then B into C leaves C holding both A's and B's UUIDs.
        from.history.toList().forEach {
            history.add(it.copy())
        }
        history.add(XdHistoryUUID.new(from.uuid, action))
    }

    override fun toString(): String =
        if (!isRemoved) presentation else entity.toString()
}
