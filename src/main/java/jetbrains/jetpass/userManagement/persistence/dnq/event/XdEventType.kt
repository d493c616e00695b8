/*
 * Declares a persisted enum of event kinds with three entries, each given its display label when
 * the enum is set up.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.enum_.XdEnumEntityType
import kotlinx.dnq.xdRequiredStringProp

class XdEventType(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdEventType>(SpringStoreContainer) {
        val CREATE by enumField { displayName = "Created" }
        val REMOVE by enumField { displayName = "Removed" }
        val UPDATE by enumField { displayName = "Updated" }
    }

    /**
     * Kept in the database field called name, with a default that yields an empty string whenever
     * no label is stored.
     */
    override var displayName by xdRequiredStringProp(dbName = "name", default = { _, _ -> "" })
}
