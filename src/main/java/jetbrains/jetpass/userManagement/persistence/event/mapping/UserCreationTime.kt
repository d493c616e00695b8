/*
 * Function reference of arity one wrapping User.getCreationTime: invoke returns the Calendar from
 * the given user, and the name, owner and descriptor describe that method reflectively.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import java.util.Calendar

import jetbrains.jetpass.api.authority.User

import kotlin.jvm.internal.FunctionReference
import kotlin.reflect.KDeclarationContainer

internal object UserCreationTime : FunctionReference(1), Function1<User, Any?> {
    override fun invoke(p1: User): Any? = p1.getCreationTime()

    override fun getOwner(): KDeclarationContainer = User::class

    override val name: String
        get() = "getCreationTime"

    override fun getSignature(): String = "getCreationTime()Ljava/util/Calendar;"
}
