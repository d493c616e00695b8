/*
 * Read-only property reference for XdBaseUserGroup.roles, built on PropertyReference1 so it has no
 * setter; get casts the receiver and returns the group's roles query.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup

import kotlin.jvm.internal.PropertyReference1
import kotlin.reflect.KDeclarationContainer

internal object  BaseGroupRoles : PropertyReference1() {
    override val name: String
        get() = "roles"

    override fun getSignature(): String = "getRoles()Lkotlinx/dnq/query/XdMutableQuery;"

    override fun getOwner(): KDeclarationContainer = XdBaseUserGroup::class

    override fun get(receiver: Any?): Any? = (receiver as XdBaseUserGroup).roles
}
