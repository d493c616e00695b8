/*
 * Read-only property reference for XdBaseUser.dashboards; the descriptor declares a no-argument
 * getter returning XdMutableQuery, and get returns that query from a receiver cast to XdBaseUser.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

import kotlin.jvm.internal.PropertyReference1
import kotlin.reflect.KDeclarationContainer

internal object  BaseUserDashboards : PropertyReference1() {
    override val name: String
        get() = "dashboards"

    override fun getSignature(): String = "getDashboards()Lkotlinx/dnq/query/XdMutableQuery;"

    override fun getOwner(): KDeclarationContainer = XdBaseUser::class

    override fun get(receiver: Any?): Any? = (receiver as XdBaseUser).dashboards
}
