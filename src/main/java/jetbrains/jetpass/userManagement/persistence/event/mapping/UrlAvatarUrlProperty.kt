/*
 * Hand-written mutable property reference to XdURLAvatar.url, so that code expecting a Kotlin
 * property reference can read and write that field through it.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdURLAvatar
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class UrlAvatarUrlProperty : MutablePropertyReference1 {
    constructor()

    override val name get() = "url"

    /**
     * JVM descriptor of the Kotlin getter: a method with no arguments that returns String.
     */
    override fun getSignature() = "getUrl()Ljava/lang/String;"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XdURLAvatar::class.java)

    /**
     * Casting any receiver other than an XdURLAvatar throws ClassCastException.
     */
    override fun get(receiver: Any?) = (receiver as XdURLAvatar).url

    /**
     * Both casts throw if handed anything other than an XdURLAvatar and a String.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdURLAvatar).url = value as String
    }
}
