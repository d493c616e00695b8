/*
 * Read-only property reference for XdBaseUser.roles; get casts the receiver to XdBaseUser and
 * returns its roles query, throwing ClassCastException for any other receiver type.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

import kotlin.jvm.internal.PropertyReference1
import kotlin.reflect.KDeclarationContainer

internal object  BaseUserRoles : PropertyReference1() {
    override val name: String
        get() = "roles"

    override fun getSignature(): String = "getRoles()Lkotlinx/dnq/query/XdMutableQuery;"

    override fun getOwner(): KDeclarationContainer = XdBaseUser::class

    override fun get(receiver: Any?): Any? = (receiver as XdBaseUser).roles
}
