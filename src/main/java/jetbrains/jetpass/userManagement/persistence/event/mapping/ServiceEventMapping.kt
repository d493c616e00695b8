/*
 * Registers, on a type descriptor builder for services, which persistent XdService field
 * corresponds to which Service API getter, starting with the UUID mapping.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

internal class ServiceEventMapping : Function1<TypeDescriptorBuilder<out XdService, out Service>, Unit> {

    override fun invoke(receiver: TypeDescriptorBuilder<out XdService, out Service>) {
        receiver.mapUUIDObject()
        receiver.map(XdService::icon, Service::getIconUrl)
        receiver.map(XdService::license, Service::getLicenseSettings)
        receiver.map(XdService::redirectUri, Service::getRedirectUris)
        receiver.map(XdService::baseUrl, Service::getBaseUrls)
        receiver.map(XdService::roles, Service::getProjectRoles)
        // The hash goes through mapSecret, not map, paired with the API's secret getter.
        receiver.mapSecret(XdService::secretHash, Service::getSecret)
        receiver.map(XdService::secretSalt, null)
    }
}
