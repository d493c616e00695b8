/*
 * Mutable property reference over XdCertificate.certificate, an InputStream; get returns whatever
 * stream the entity hands back.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import java.io.InputStream
import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate
import kotlin.jvm.internal.MutablePropertyReference1

internal object CertificateMutableProperty : MutablePropertyReference1() {
    override fun getOwner() = XdCertificate::class

    override val name get() = "certificate"

    override fun getSignature() = "getCertificate()Ljava/io/InputStream;"

    override fun get(receiver: Any?) = (receiver as XdCertificate).certificate

    /**
     * The cast to InputStream makes null or any other type throw ClassCastException before the
     * assignment happens.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdCertificate).certificate = (value as InputStream)
    }
}
