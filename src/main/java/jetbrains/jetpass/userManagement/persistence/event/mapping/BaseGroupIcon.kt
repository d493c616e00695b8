/*
 * Singleton mutable property reference for XdBaseUserGroup.icon: it reports the property name,
 * owner class and JVM getter descriptor, and get and set cast the receiver to XdBaseUserGroup.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdFile

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

internal object BaseGroupIcon : MutablePropertyReference1() {
    override val name: String
        get() = "icon"

    override fun getSignature(): String = "getIcon()Ljetbrains/jetpass/userManagement/persistence/dnq/XdFile;"

    override fun getOwner(): KDeclarationContainer = XdBaseUserGroup::class

    override fun get(receiver: Any?): Any? = (receiver as XdBaseUserGroup).icon

    /**
     * The cast to non-null XdFile rejects null, so this setter cannot clear the icon.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdBaseUserGroup).icon = value as XdFile
    }
}
