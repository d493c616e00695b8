/*
 * Defines the persisted root service entity, which is created once as a singleton when its entity
 * type is initialized, marked trusted, given a new license and set as its own host. Before each
 * flush it copies a changed, non-empty home URL into the shared base-URL configuration and rejects
 * any change that makes it untrusted. Deleting it always throws. Redirect URI checks also accept
 * URIs built on the current default base URL.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.userManagement.persistence.throwIndestructible
import jetbrains.jetpass.userManagement.persistence.throwUserConstraintValidationException
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdLink1
import webr.framework.controller.BaseApplication
import java.net.URI
import jetbrains.jetpass.spring.bean
import webr.framework.url.HostToBaseUrlConfiguration

/**
 * Shared host-to-base-URL configuration, looked up through the bean delegate and written only by
 * beforeFlush below.
 */
internal val hostToBaseUrlConfiguration by bean<HostToBaseUrlConfiguration>()

class XdRootService(entity: Entity) : XdService(entity) {

    companion object : XdUUIDObjectNaturalEntityType<XdRootService>("JPRootService") {

        /**
         * The singleton initializer also creates a fresh license whose service link points back to
         * this root service.
         */
        val instance by xdSingleton {
            init(JetPassMainApp.HUB_DEFAULT_SERVICE_KEY, JetPassMainApp.HUB_DEFAULT_SERVICE_NAME)
            uuid = JetPassMainApp.HUB_DEFAULT_SERVICE_ID
            applicationName = "Hub"
            trusted = true
            license = XdLicenseSettings.new().also { it.service = this }
            // The root service is its own host
            hostService = this
        }

        /**
         * Reading instance here forces the singleton to be created during entity type
         * initialization.
         */
        override fun initEntityType() {
            instance
        }
    }

    var hostService by xdLink1(XdService)

    override fun beforeFlush() {
        super.beforeFlush()
        // Only a changed, non-empty homeUrl updates the default base URL. Clearing it to null or
        // "" keeps the previous default.
        if (hasChanges(XdRootService::homeUrl)) {
            homeUrl?.takeIf(String::isNotEmpty)?.let {
                hostToBaseUrlConfiguration.defaultBaseUrl = it
            }
        }
        // The flush fails whenever trusted was changed to false.
        if (hasChanges(XdRootService::trusted) && !trusted) {
            throwUserConstraintValidationException("${JetPassMainApp.HUB_DEFAULT_SERVICE_NAME} can't be distrusted")
        }
    }

    override fun destructor() {
        throwIndestructible(JetPassMainApp.HUB_DEFAULT_SERVICE_NAME)
    }

    override fun matchesRedirectUri(uri: String?): Boolean {
        val requestBaseUrl = BaseApplication.getDefaultBaseURL()
        // A second check matches the URI against redirectURIs relative to the current default base
        // URL, but only when one is known.
        return super.matchesRedirectUri(uri) || requestBaseUrl != null && XdService.matchesRedirectUri(uri, requestBaseUrl.toString(), redirectURIs)
    }

    override fun getAllRedirectUris(): List<URI> {
        val requestBaseUrl = BaseApplication.getDefaultBaseURL()
        // The candidate bases are baseURLs plus homeUrl and the current default base URL, with any
        // nulls dropped.
        return XdService.getAllRedirectUris(baseURLs + listOfNotNull(homeUrl, requestBaseUrl?.toString()), redirectURIs)
    }
}
