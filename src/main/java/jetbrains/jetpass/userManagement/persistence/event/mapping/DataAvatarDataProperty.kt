/*
 * A hand-written Kotlin mutable property reference for the data property of XdDataAvatar. It
 * supplies the name, the getter's JVM signature and the owner class, and it reads and writes
 * through the receiver, so it can stand wherever a property reference is expected.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdDataAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdFile
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object DataAvatarDataProperty : MutablePropertyReference1() {

    override val name: String
        get() = "data"

    /**
     * The JVM method descriptor of the getter: no arguments, returning XdFile.
     */
    override fun getSignature(): String = "getData()Ljetbrains/jetpass/userManagement/persistence/dnq/XdFile;"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XdDataAvatar::class.java)

    override fun get(receiver: Any?): Any? = (receiver as XdDataAvatar).data

    /**
     * Both casts throw if the receiver is not an XdDataAvatar, or if the value is null or not an
     * XdFile.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdDataAvatar).data = value as XdFile
    }
}
