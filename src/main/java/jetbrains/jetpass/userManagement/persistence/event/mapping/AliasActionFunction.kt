/*
 * Arity-1 function object that returns Alias.action; AliasEventMapping pairs it with the stored
 * action property of XdHistoryUUID.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.Alias
import kotlin.jvm.internal.FunctionReference

internal object AliasActionFunction : FunctionReference(1), Function1<Alias, Any?> {
    override fun getOwner() = Alias::class

    override val name get() = "getAction"

    override fun getSignature() = "getAction()Ljava/lang/String;"

    override fun invoke(p1: Alias): Any? = p1.action
}
