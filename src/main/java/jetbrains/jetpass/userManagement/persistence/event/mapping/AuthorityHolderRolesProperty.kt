/*
 * Read-only property reference over XdAuthorityHolder.roles, an XdMutableQuery per its descriptor;
 * get casts the receiver, so a non-XdAuthorityHolder receiver throws ClassCastException.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import kotlin.jvm.internal.PropertyReference1

internal object AuthorityHolderRolesProperty : PropertyReference1() {
    override fun getOwner() = XdAuthorityHolder::class

    override val name get() = "roles"

    override fun getSignature() = "getRoles()Lkotlinx/dnq/query/XdMutableQuery;"

    override fun get(receiver: Any?) = (receiver as XdAuthorityHolder).roles
}
