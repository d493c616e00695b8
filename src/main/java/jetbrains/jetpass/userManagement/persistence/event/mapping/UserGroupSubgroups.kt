/*
 * Arity-one function reference to UserGroup.getSubgroups; invoke returns the group's subgroups, an
 * Iterable per the descriptor, with name, owner and signature naming that method.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.UserGroup

import kotlin.jvm.internal.FunctionReference
import kotlin.reflect.KDeclarationContainer

internal object UserGroupSubgroups : FunctionReference(1), Function1<UserGroup, Any?> {
    override fun invoke(p1: UserGroup): Any? = p1.getSubgroups()

    override fun getOwner(): KDeclarationContainer = UserGroup::class

    override val name: String
        get() = "getSubgroups"

    override fun getSignature(): String = "getSubgroups()Ljava/lang/Iterable;"
}
