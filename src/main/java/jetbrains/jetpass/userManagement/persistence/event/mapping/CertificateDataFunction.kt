/*
 * Arity-1 function object that returns Certificate.data, a String per its descriptor, which
 * CertificateEventMapping pairs with the stored InputStream certificate property.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.ssl.Certificate
import kotlin.jvm.internal.FunctionReference

internal object CertificateDataFunction : FunctionReference(1), Function1<Certificate, Any?> {
    override fun getOwner() = Certificate::class

    override val name get() = "getData"

    override fun getSignature() = "getData()Ljava/lang/String;"

    override fun invoke(p1: Certificate): Any? = p1.data
}
