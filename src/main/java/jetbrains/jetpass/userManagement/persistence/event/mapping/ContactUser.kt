package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

/**
 * Mutable reference to XdContact.user. The setter refuses null, and both accessors throw
 * ClassCastException when the receiver is not an XdContact.
 */
internal object  ContactUser : MutablePropertyReference1() {
    override val name: String
        get() = "user"

    override fun getSignature(): String = "getUser()Ljetbrains/jetpass/userManagement/persistence/dnq/XdUser;"

    override fun getOwner(): KDeclarationContainer = XdContact::class

    override fun get(receiver: Any?): Any? = (receiver as XdContact).user

    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdContact).user = value as XdUser
    }
}
