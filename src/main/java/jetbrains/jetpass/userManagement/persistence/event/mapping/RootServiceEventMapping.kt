/*
 * Describes an XdRootService entity for events by pairing each persistent property with the
 * matching Service getter. Invoking the object on a TypeDescriptorBuilder applies every pairing to
 * that builder in turn.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.userManagement.persistence.dnq.XdRootService

internal object RootServiceEventMapping: (TypeDescriptorBuilder<XdRootService, Service>) -> Unit {

    override fun invoke(receiver: TypeDescriptorBuilder<XdRootService, Service>) {
        receiver.mapUUIDObject()
        // A null getter leaves the property without any Service accessor, as with secretSalt
        // below.
        receiver.map(XdRootService::hostService, null)
        receiver.map(XdRootService::icon, Service::getIconUrl)
        receiver.map(XdRootService::license, Service::getLicenseSettings)
        receiver.map(XdRootService::redirectUri, Service::getRedirectUris)
        receiver.map(XdRootService::baseUrl, Service::getBaseUrls)
        receiver.map(XdRootService::roles, Service::getProjectRoles)
        // Only the secret hash goes through mapSecret instead of plain map.
        receiver.mapSecret(XdRootService::secretHash, Service::getSecret)
        receiver.map(XdRootService::secretSalt, null)
    }
}
