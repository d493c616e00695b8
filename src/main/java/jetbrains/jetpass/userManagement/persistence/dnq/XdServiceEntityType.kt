/*
 * Resolves a service from a free-form key by trying, in order, UUID, key, home-URL prefix and
 * registered redirect URI. When nothing or only the root service matches, it recurses into the
 * URL's redirect_uri or returnTo query parameter. Redirect matching compares a normalized absolute
 * candidate URI against every registered redirect URI joined to a base. It also builds the query
 * of services whose viewers include any of a user's transitive groups or teams.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.net.URLDecoder

import jetbrains.jetpass.userManagement.persistence.UriConcatenator
import jetbrains.jetpass.userManagement.persistence.appendSlash

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.plus
import kotlinx.dnq.query.query
import kotlinx.dnq.query.queryOf
import kotlinx.dnq.query.toList
import kotlinx.dnq.query.union

import mu.KotlinLogging

private val logger = KotlinLogging.logger(XdService::class.java.simpleName)

abstract class XdServiceEntityType : XdUUIDObjectNaturalEntityType<XdService>("JPService") {
    override fun resolve(key: String?): XdService? {
        if (key.isNullOrEmpty()) return null

        // by UUID
        XdService.query(XdService::uuid eq key).firstOrNull()?.let { return it }

        // by key
        XdService.query(XdService::key eq key).firstOrNull()?.let { return it }

        // by home URL prefix
        var service = XdService.all().asSequence().firstOrNull {
            val homeUrl = it.homeUrl
            // The prefix match ignores case, and the first service in iteration order wins, so
            // overlapping home URLs depend on that order.
            homeUrl != null && key.startsWith(homeUrl, ignoreCase = true)
        }

        // by registered redirect URI
        if (service == null) {
            // Blank, unparseable or relative keys give null here, so the redirect-URI scan over
            // all services runs only for absolute URIs.
            service = parseUri(key)
                .takeIf { it?.isAbsolute == true }
                ?.run {
                    XdService.all().asSequence().firstOrNull { it.matchesRedirectUri(key) }
                }
        }

        // fall back to the URL passed in the redirect_uri or returnTo query parameter
        if (service == XdRoots.rootService || service == null) {
            try {
                val url = URL(key)
                // redirect_uri is tried before returnTo, and each nested resolve can recurse
                // again. IllegalArgumentException can come from URLDecoder on bad percent escapes.
                url.getQueryParameter("redirect_uri")?.let { resolve(it) }?.let { return it }
                url.getQueryParameter("returnTo")?.let { resolve(it) }?.let { return it }
            } catch (ignored: MalformedURLException) {
            } catch (ignored: IllegalArgumentException) {
            }
        }

        return service
    }

    private fun URL.getQueryParameter(parameterName: String): String? {
        val queryParameterPrefix = "$parameterName="
        val query = query ?: ""

        return query.split("&")
            .firstOrNull { it.startsWith(queryParameterPrefix, ignoreCase = true) }
            ?.substring(queryParameterPrefix.length)
            ?.takeIf { it.isNotEmpty() }
            ?.let { URLDecoder.decode(it, "UTF-8") }
    }

    fun matchesRedirectUri(
        uri: String?,
        registeredBaseURLs: Iterable<String>,
        registeredRedirectURIs: Iterable<String>
    ): Boolean {
        return registeredBaseURLs.any { matchesRedirectUri(uri, it, registeredRedirectURIs) }
    }

    fun matchesRedirectUri(
        uri: String?,
        registeredBase: String?,
        registeredRedirectURIs: Iterable<String>
    ): Boolean {
        val candidateRedirectURI = parseUri(uri) ?: run {
            logger.warn { "$uri is not a URI" }
            return false
        }
        if (!candidateRedirectURI.isAbsolute) {
            logger.warn { "$uri is not an absolute URI" }
            return false
        }
        // The candidate is parsed and normalized by parseUri, while registered entries pass
        // through appendSlash and UriConcatenator before the equality check.
        val allRegisteredRedirectUris = getAllRedirectUris(registeredBase, registeredRedirectURIs)
        return allRegisteredRedirectUris.contains(candidateRedirectURI)
    }

    // Returns null for null, blank or syntactically invalid input, including an authority that
    // parseServerAuthority rejects.
    private fun parseUri(candidateRedirectUri: String?): URI? {
        val uriString = candidateRedirectUri?.trim()
        if (uriString.isNullOrEmpty()) {
            return null
        }
        return try {
            URI(uriString).parseServerAuthority().appendSlash().normalize()
        } catch (e: URISyntaxException) {
            null
        }
    }

    private fun getAllRedirectUris(baseUri: String?, redirectUris: Iterable<String>): List<URI> {
        // URI.create throws IllegalArgumentException for an unparseable registered entry, and that
        // exception propagates to the caller.
        return redirectUris.map {
            UriConcatenator.concat(baseUri, URI.create(it).appendSlash().toString())
        }.distinct()
    }

    // Builds the registered URIs for every base, which may be null, and keeps one copy of each URI
    // found under several bases.
    fun getAllRedirectUris(baseUris: List<String?>, redirectUris: Iterable<String>): List<URI> {
        return baseUris.flatMapTo(mutableListOf()) {
            getAllRedirectUris(it, redirectUris)
        }.distinct()
    }

    fun getServicesVisibleByUser(user: XdBaseUser): XdQuery<XdService> {
        // Groups and teams are loaded into memory, and each chunk unions at most 100 per-authority
        // viewer queries before being materialized. The results are wrapped back into a query, so
        // a user with no groups or teams gets an empty one.
        return (user.transitiveGroups + user.transitiveTeams).toList()
            .chunked(100) { authorities ->
                authorities.fold(XdService.emptyQuery()) { accumulated, authority ->
                    accumulated.union(XdService.query(XdService::viewers contains authority))
                }.toList()
            }
            .flatten()
            .let { XdService.queryOf(*it.toTypedArray()) }
    }

}
