/*
 * Reports a change to a VCS user name under the owning user's "vcsUserNames" collection field,
 * through the AggregationEventHandler hooks. The field name is a fixed string, not one taken from
 * getDBName.
 */
package jetbrains.jetpass.userManagement.persistence.event

import jetbrains.exodus.database.TransientEntityChange
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdVCSUserName
import kotlinx.dnq.wrapper

class JPVCSUserNameEventHandler : AggregationEventHandler<XdBaseUser, XdVCSUserName>() {
    override var isFieldScalar: Boolean = false
        private set

    override fun getFieldName(child: XdVCSUserName): String = "vcsUserNames"

    override fun getParent(child: XdVCSUserName): XdBaseUser = child.user

    override fun isApplicable(change: TransientEntityChange): Boolean = change.snapshotEntity.wrapper is XdVCSUserName
}
