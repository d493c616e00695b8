/*
 * Persistent enum with two values, MERGE and DELETE, kept in the Spring-provided store container;
 * toString returns each value's display name.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.enum_.XdEnumEntityType

class XdMergeAction(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdMergeAction>("MergeAction", SpringStoreContainer) {
        val MERGE by enumField { }
        val DELETE by enumField { }
    }

    override fun toString(): String {
        return displayName
    }
}
