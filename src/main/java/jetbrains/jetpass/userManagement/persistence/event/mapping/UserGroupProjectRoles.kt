/*
 * Arity-one function reference to UserGroup.getProjectRoles; invoke returns the group's project
 * roles, typed by the descriptor as java.lang.Iterable, and name, owner and signature identify the
 * method.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.ProjectRole

import kotlin.jvm.internal.FunctionReference
import kotlin.reflect.KDeclarationContainer

internal object UserGroupProjectRoles : FunctionReference(1), Function1<UserGroup, Any?> {
    override fun invoke(p1: UserGroup): Any? = p1.getProjectRoles()

    override fun getOwner(): KDeclarationContainer = UserGroup::class

    override val name: String
        get() = "getProjectRoles"

    override fun getSignature(): String = "getProjectRoles()Ljava/lang/Iterable;"
}
