package jetbrains.jetpass.service.api

import java.net.URI
import java.net.URLEncoder
import javax.inject.Inject

import org.springframework.stereotype.Component

import webr.framework.url.HostToBaseUrlConfiguration

/**
 * Builds the URLs of the server from its base URL.
 */
@Component("urlDAO")
class UrlDAO @Inject constructor(private val hostToBaseUrlConfiguration: HostToBaseUrlConfiguration) {

    /** The base URL of the server, without a trailing slash; empty while none is set. */
    val serverBaseUrl: String
        get() = hostToBaseUrlConfiguration.defaultBaseUrl.trimEnd('/')

    /** The absolute URL that verifies the contact with this verification code. */
    fun getVerifyContactURL(code: String): URI =
            URI("$serverBaseUrl/verify-contact?code=${URLEncoder.encode(code, Charsets.UTF_8)}")

    /** The URL of a user group relative to the home URL of the service. */
    fun getServiceRelativeUserGroupUri(groupUuid: String): String = "groups/$groupUuid"
}
