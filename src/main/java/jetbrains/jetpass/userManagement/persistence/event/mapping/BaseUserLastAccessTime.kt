/*
 * Mutable property reference for XdBaseUser.lastAccessTime, a Joda DateTime per its descriptor,
 * which reads and writes the field on a receiver cast to XdBaseUser.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

import org.joda.time.DateTime

internal object BaseUserLastAccessTime : MutablePropertyReference1() {
    override val name: String
        get() = "lastAccessTime"

    override fun getSignature(): String = "getLastAccessTime()Lorg/joda/time/DateTime;"

    override fun getOwner(): KDeclarationContainer = XdBaseUser::class

    override fun get(receiver: Any?): Any? = (receiver as XdBaseUser).lastAccessTime

    /**
     * The nullable cast lets null clear the time, while a value that is not a DateTime throws
     * ClassCastException.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdBaseUser).lastAccessTime = value as DateTime?
    }
}
