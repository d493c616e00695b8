/*
 * Mutable property reference for XdContact.details, whose getter descriptor returns
 * XdBaseUserDetails; get reads it and set assigns it on a receiver cast to XdContact.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdContact

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

internal object ContactDetails : MutablePropertyReference1() {
    override val name: String
        get() = "details"

    override fun getSignature(): String = "getDetails()Ljetbrains/jetpass/userManagement/persistence/dnq/XdBaseUserDetails;"

    override fun getOwner(): KDeclarationContainer = XdContact::class

    override fun get(receiver: Any?): Any? = (receiver as XdContact).details

    /**
     * The nullable cast accepts null to unset the details, while a value of any other type throws
     * ClassCastException.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdContact).details = value as XdBaseUserDetails?
    }
}
