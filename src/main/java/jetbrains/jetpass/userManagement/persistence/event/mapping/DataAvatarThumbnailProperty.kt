/*
 * A hand-written mutable property reference for the thumbnail property of XdDataAvatar. It pairs
 * with the data property object: it has the same owner and the same XdFile type, and it differs
 * only in name, signature and the field it accesses.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdDataAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdFile
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object DataAvatarThumbnailProperty : MutablePropertyReference1() {

    override val name: String
        get() = "thumbnail"

    /**
     * The JVM descriptor of the thumbnail getter, which takes no arguments and returns XdFile.
     */
    override fun getSignature(): String = "getThumbnail()Ljetbrains/jetpass/userManagement/persistence/dnq/XdFile;"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XdDataAvatar::class.java)

    override fun get(receiver: Any?): Any? = (receiver as XdDataAvatar).thumbnail

    /**
     * A null value, or one that is not an XdFile, makes the cast throw before anything is
     * assigned.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdDataAvatar).thumbnail = value as XdFile
    }
}
