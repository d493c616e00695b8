/*
 * Arity-one function reference to UserGroup.getIconUrl; invoke calls it on the passed group and
 * returns the String URL, while name, owner and signature identify the method.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.UserGroup

import kotlin.jvm.internal.FunctionReference
import kotlin.reflect.KDeclarationContainer

internal object UserGroupIconUrl : FunctionReference(1), Function1<UserGroup, Any?> {
    override fun invoke(p1: UserGroup): Any? = p1.getIconUrl()

    override fun getOwner(): KDeclarationContainer = UserGroup::class

    override val name: String
        get() = "getIconUrl"

    override fun getSignature(): String = "getIconUrl()Ljava/lang/String;"
}
