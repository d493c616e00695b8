/*
 * Arity-1 function object that returns AuthorityHolder.projectRoles, an Iterable per its
 * descriptor; AuthorityHolderEventMapping pairs it with the stored roles query from
 * AuthorityHolderRolesProperty.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.security.ProjectRole
import kotlin.jvm.internal.FunctionReference

internal object AuthorityHolderProjectRolesFunction : FunctionReference(1), Function1<AuthorityHolder, Any?> {
    override fun getOwner() = AuthorityHolder::class

    override val name get() = "getProjectRoles"

    override fun getSignature() = "getProjectRoles()Ljava/lang/Iterable;"

    override fun invoke(p1: AuthorityHolder): Any? = p1.projectRoles
}
