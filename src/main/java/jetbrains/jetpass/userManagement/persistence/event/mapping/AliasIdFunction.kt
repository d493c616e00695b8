/*
 * Arity-1 function object that returns Alias.id; AliasEventMapping pairs it with
 * AliasUuidMutableProperty, the stored uuid field.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.Alias
import kotlin.jvm.internal.FunctionReference

internal object AliasIdFunction : FunctionReference(1), Function1<Alias, Any?> {
    override fun getOwner() = Alias::class

    override val name get() = "getId"

    override fun getSignature() = "getId()Ljava/lang/String;"

    override fun invoke(p1: Alias): Any? = p1.id
}
