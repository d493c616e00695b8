/*
 * Describes XdEndUserAgreementConsent for the event mapping by mapping only its user property.
 * Unlike the dashboard and role mappings, it does not call mapUUIDObject.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.EndUserAgreementConsent
import jetbrains.jetpass.userManagement.persistence.dnq.XdEndUserAgreementConsent

internal object EndUserAgreementConsentEventMapping : (TypeDescriptorBuilder<XdEndUserAgreementConsent, out EndUserAgreementConsent>) -> Unit {

    override fun invoke(builder: TypeDescriptorBuilder<XdEndUserAgreementConsent, out EndUserAgreementConsent>) {

        builder.map(XdEndUserAgreementConsent::user, null)
    }
}
