package jetbrains.jetpass.service.api

import java.net.URI
import java.net.URLEncoder
import javax.inject.Inject

import org.springframework.stereotype.Component

/**
 * Builds the URLs of the pages of the front end.
 */
@Component("urlProvider")
class FrontendURLProvider @Inject constructor(private val urlDAO: UrlDAO) {

    /**
     * The absolute URL of the page where the invited user accepts the invitation; the base URL
     * defaults to the one of the server.
     */
    fun getInviteURL(code: String, serviceId: String, userId: String, baseUrl: String?): URI {
        // Trailing slashes are removed so that base and path join with exactly one '/'.
        val base = (baseUrl ?: urlDAO.serverBaseUrl).trimEnd('/')
        return URI("$base/invite?code=${encode(code)}&serviceId=${encode(serviceId)}&userId=${encode(userId)}")
    }

    /**
     * Form-encodes in UTF-8, so '&', '=' or spaces in a value cannot break the query.
     */
    private fun encode(value: String) = URLEncoder.encode(value, Charsets.UTF_8)
}
