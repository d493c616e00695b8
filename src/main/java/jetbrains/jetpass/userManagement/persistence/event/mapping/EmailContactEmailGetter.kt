/*
 * A one-argument function reference to EmailContact's email getter, usable as a plain function or
 * as a reflective reference.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.profile.EmailContact
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * FunctionReference(1) declares an arity of one, matching invoke's single EmailContact parameter.
 */
internal object EmailContactEmailGetter : FunctionReference(1), (EmailContact) -> Any? {
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(EmailContact::class.java)

    override val name: String
        get() = "getEmail"

    override fun getSignature(): String = "getEmail()Ljava/lang/String;"

    override fun invoke(p1: EmailContact): Any? = p1.email
}
