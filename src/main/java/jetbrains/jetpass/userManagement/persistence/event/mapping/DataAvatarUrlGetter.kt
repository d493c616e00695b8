/*
 * A one-argument function reference to URLAvatar's avatarUrl getter, so it can be passed both as a
 * plain function and as a reflective reference.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.profile.URLAvatar
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * The arity 1 passed to FunctionReference matches the single URLAvatar parameter that invoke
 * takes.
 */
internal object DataAvatarUrlGetter : FunctionReference(1), (URLAvatar) -> Any? {
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(URLAvatar::class.java)

    override val name: String
        get() = "getAvatarUrl"

    override fun getSignature(): String = "getAvatarUrl()Ljava/lang/String;"

    override fun invoke(p1: URLAvatar): Any? = p1.avatarUrl
}
