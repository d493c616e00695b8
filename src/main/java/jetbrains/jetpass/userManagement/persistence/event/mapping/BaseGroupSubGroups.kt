/*
 * Read-only property reference for XdBaseUserGroup.subGroups, an XdMutableQuery per its
 * descriptor; get casts the receiver and returns that query, so a non-group receiver throws
 * ClassCastException.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup

import kotlin.jvm.internal.PropertyReference1
import kotlin.reflect.KDeclarationContainer

internal object  BaseGroupSubGroups : PropertyReference1() {
    override val name: String
        get() = "subGroups"

    override fun getSignature(): String = "getSubGroups()Lkotlinx/dnq/query/XdMutableQuery;"

    override fun getOwner(): KDeclarationContainer = XdBaseUserGroup::class

    override fun get(receiver: Any?): Any? = (receiver as XdBaseUserGroup).subGroups
}
