package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

/**
 * Mutable reference to XdBaseUserGroup.resource. The setter casts to XdResource, so null or a
 * value of another type throws ClassCastException.
 */
internal object  BaseGroupResource : MutablePropertyReference1() {
    override val name: String
        get() = "resource"

    override fun getSignature(): String = "getResource()Ljetbrains/jetpass/userManagement/persistence/dnq/XdResource;"

    override fun getOwner(): KDeclarationContainer = XdBaseUserGroup::class

    override fun get(receiver: Any?): Any? = (receiver as XdBaseUserGroup).resource

    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdBaseUserGroup).resource = value as XdResource
    }
}
