/*
 * A hand-written mutable property reference for the email property of XdEmailContact, giving its
 * name, getter descriptor and owner, and delegating get and set to the receiver.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object EmailContactEmailProperty : MutablePropertyReference1() {

    override val name: String
        get() = "email"

    override fun getSignature(): String = "getEmail()Ljava/lang/String;"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XdEmailContact::class.java)

    override fun get(receiver: Any?): Any? = (receiver as XdEmailContact).email

    /**
     * The value must be a non-null String; anything else makes the cast throw, so a null email
     * cannot be assigned through this reference.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdEmailContact).email = value as String
    }
}
