/*
 * Reports a change to a profile as a change to the owning user's profile field. Unlike the
 * collection handlers in this package, it marks the field as scalar and gives the aggregation base
 * class the field's database name.
 */
package jetbrains.jetpass.userManagement.persistence.event

import jetbrains.exodus.database.TransientEntityChange
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.wrapper

class JPUserProfileEventHandler : AggregationEventHandler<XdUser, XdProfile>() {
    override val isFieldScalar: Boolean = true

    override fun getFieldName(child: XdProfile): String = XdUser::profile.getDBName(XdUser)

    override fun getParent(child: XdProfile): XdUser = child.user

    override fun isApplicable(change: TransientEntityChange): Boolean = change.snapshotEntity.wrapper is XdProfile
}
