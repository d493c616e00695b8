package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

import org.joda.time.DateTime

/**
 * Mutable reference to XdBaseUser.created holding a Joda DateTime. The type
 * differs from the Calendar type on User.
 */
internal object BaseUserCreated : MutablePropertyReference1() {
    override val name: String
        get() = "created"

    override fun getSignature(): String = "getCreated()Lorg/joda/time/DateTime;"

    override fun getOwner(): KDeclarationContainer = XdBaseUser::class

    override fun get(receiver: Any?): Any? = (receiver as XdBaseUser).created

    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdBaseUser).created = value as DateTime
    }
}
