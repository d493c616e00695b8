/*
 * Mapping block for certificates: it calls mapUUIDObject first, then pairs the stored certificate
 * stream with Certificate.data, then adds the trust store with no accessor.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.ssl.Certificate
import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate

internal object CertificateEventMapping : Function1<TypeDescriptorBuilder<XdCertificate, out Certificate>, Unit> by {
    it.mapUUIDObject()
    it.map(CertificateMutableProperty, CertificateDataFunction)
    it.map(CertificateStoreMutableProperty, null)
}
