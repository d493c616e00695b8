/*
 * Records the outcome of one dashboard import as a UUID-identified entity, stamped with its
 * creation time.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdNullableBooleanProp
import kotlinx.dnq.xdNullableLongProp

class XdDashboardImport(entity: Entity): XdUUIDObject(entity) {
    companion object: XdUUIDObjectNaturalEntityType<XdDashboardImport>("JPDashboardImport") {
        fun new(isSuccess: Boolean): XdDashboardImport {
            return new {
                initUUID()
                // Wall-clock time in epoch milliseconds, so both nullable fields get values when
                // created through this factory.
                timestamp = System.currentTimeMillis()
                this.isSuccess = isSuccess
            }
        }
    }

    var isSuccess by xdNullableBooleanProp()
    var timestamp by xdNullableLongProp()
}
