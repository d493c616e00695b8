/*
 * Reports a change to an SSH public key as a change to the owning user's sshPublicKeys collection.
 * It plugs the parent, the field name and the flag into AggregationEventHandler.
 */
package jetbrains.jetpass.userManagement.persistence.event

import jetbrains.exodus.database.TransientEntityChange
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdSshPublicKey
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.wrapper

class JPSshPublicKeyEventHandler : AggregationEventHandler<XdBaseUser, XdSshPublicKey>() {

    override fun isApplicable(change: TransientEntityChange): Boolean = change.snapshotEntity.wrapper is XdSshPublicKey

    override fun getParent(child: XdSshPublicKey): XdBaseUser = child.user

    override fun getFieldName(child: XdSshPublicKey): String = XdBaseUser::sshPublicKeys.getDBName(XdBaseUser)

    /**
     * The getter returns a constant false, so this field is treated as a collection rather than a
     * single value.
     */
    override val isFieldScalar: Boolean
        get() = false
}
