/*
 * Arity-one function reference to User.getName; invoke returns the user's name String, and the
 * reported name, owner and descriptor identify the getter.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.User

import kotlin.jvm.internal.FunctionReference
import kotlin.reflect.KDeclarationContainer

internal object UserName : FunctionReference(1), Function1<User, Any?> {
    override fun invoke(p1: User): Any? = p1.getName()

    override fun getOwner(): KDeclarationContainer = User::class

    override val name: String
        get() = "getName"

    override fun getSignature(): String = "getName()Ljava/lang/String;"
}
