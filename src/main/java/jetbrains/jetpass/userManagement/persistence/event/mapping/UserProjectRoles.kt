/*
 * Arity-one function reference to User.getProjectRoles; invoke returns the user's roles, an
 * Iterable per the descriptor, and its name, owner and signature identify that getter.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.security.ProjectRole

import kotlin.jvm.internal.FunctionReference
import kotlin.reflect.KDeclarationContainer

internal object UserProjectRoles : FunctionReference(1), Function1<User, Any?> {
    override fun invoke(p1: User): Any? = p1.getProjectRoles()

    override fun getOwner(): KDeclarationContainer = User::class

    override val name: String
        get() = "getProjectRoles"

    override fun getSignature(): String = "getProjectRoles()Ljava/lang/Iterable;"
}
