/*
 * Mutable property reference for XdBaseUser.visibleName, a String per its getter descriptor, with
 * get and set working on a receiver cast to XdBaseUser.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

internal object BaseUserVisibleName : MutablePropertyReference1() {
    override val name: String
        get() = "visibleName"

    override fun getSignature(): String = "getVisibleName()Ljava/lang/String;"

    override fun getOwner(): KDeclarationContainer = XdBaseUser::class

    override fun get(receiver: Any?): Any? = (receiver as XdBaseUser).visibleName

    /**
     * The cast to non-null String rejects null, so the name cannot be cleared through this
     * reference.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdBaseUser).visibleName = value as String
    }
}
