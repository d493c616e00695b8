/*
 * Mutable property reference for XdContact.verificationCode, a String per its descriptor, read and
 * written on a receiver cast to XdContact.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdContact

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

internal object ContactVerificationCode : MutablePropertyReference1() {
    override val name: String
        get() = "verificationCode"

    override fun getSignature(): String = "getVerificationCode()Ljava/lang/String;"

    override fun getOwner(): KDeclarationContainer = XdContact::class

    override fun get(receiver: Any?): Any? = (receiver as XdContact).verificationCode

    /**
     * Because the cast is nullable, passing null clears the code, while a value that is not a
     * String throws ClassCastException.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdContact).verificationCode = value as String?
    }
}
