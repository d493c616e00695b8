/*
 * Mutable property reference over XdCertificate.store, which CertificateEventMapping registers
 * last and without an API accessor; owner, name and JVM descriptor identify the referenced getter.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate
import jetbrains.jetpass.userManagement.persistence.dnq.XdTrustStore
import kotlin.jvm.internal.MutablePropertyReference1

/**
 * Stands in for XdCertificate::store; null or a non-XdTrustStore value throws
 * ClassCastException.
 */
internal object CertificateStoreMutableProperty : MutablePropertyReference1() {
    override fun getOwner() = XdCertificate::class

    override val name get() = "store"

    override fun getSignature() = "getStore()Ljetbrains/jetpass/userManagement/persistence/dnq/XdTrustStore;"

    /**
     * A receiver that is not an XdCertificate throws ClassCastException in both get and set.
     */
    override fun get(receiver: Any?) = (receiver as XdCertificate).store

    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdCertificate).store = (value as XdTrustStore)
    }
}
