/*
 * Reports changes to history UUID records as changes of their parent UUID object. The object's
 * history field is the field name.
 */
package jetbrains.jetpass.userManagement.persistence.event

import jetbrains.exodus.database.TransientEntityChange
import jetbrains.jetpass.userManagement.persistence.dnq.XdHistoryUUID
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.wrapper

class HistoryUUIDEventHandler : AggregationEventHandler<XdUUIDObject, XdHistoryUUID>() {

    /**
     * False marks history as a multi-valued link, unlike the single consent and agreement fields.
     */
    override val isFieldScalar = false

    override fun getFieldName(child: XdHistoryUUID): String = XdUUIDObject::history.getDBName()

    override fun getParent(child: XdHistoryUUID): XdUUIDObject = child.parent

    override fun isApplicable(change: TransientEntityChange): Boolean {
        return change.snapshotEntity.wrapper is XdHistoryUUID
    }
}
