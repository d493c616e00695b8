/*
 * Reports changes to permanent tokens as changes to the owning user's permanentTokens collection.
 * The aggregation base class takes the parent from the token's user and the field name from that
 * collection's database name. Added and removed tokens also carry their persistent id as a String
 * "id" property change.
 */
package jetbrains.jetpass.userManagement.persistence.event

import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.persistentID
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdPermanentToken
import jetbrains.jetpass.userManagement.persistence.event.change.FieldChangeData
import jetbrains.jetpass.userManagement.persistence.event.change.PropertyChangeData
import kotlinx.dnq.wrapper
import kotlinx.dnq.util.getDBName

class PermanentTokenEventHandler : AggregationEventHandler<XdUser, XdPermanentToken>() {
    /**
     * The token sits in a collection of the user rather than in a single-valued field.
     */
    override val isFieldScalar: Boolean = false
    override fun getFieldName(child: XdPermanentToken): String = XdUser::permanentTokens.getDBName(XdUser)

    override fun isApplicable(change: TransientEntityChange): Boolean {
        return change.snapshotEntity.wrapper is XdPermanentToken
    }

    override fun getParent(child: XdPermanentToken) = child.user

    override fun getFieldChanges(collector: ChangesCollector, change: TransientEntityChange): List<FieldChangeData> {
        val xd = change.getTarget<XdPermanentToken>()
        val changes = super.getFieldChanges(collector, change)
        // On add, the id goes from null to the token's persistent id, and on remove it goes the
        // other way. Any other change type keeps only the base class's field changes.
        return when (change.changeType) {
            EntityChangeType.ADD -> {
                changes + PropertyChangeData("id", "String", null, xd.persistentID)
            }
            EntityChangeType.REMOVE -> {
                changes + PropertyChangeData("id", "String", xd.persistentID, null)
            }
            else -> changes
        }
    }
}
