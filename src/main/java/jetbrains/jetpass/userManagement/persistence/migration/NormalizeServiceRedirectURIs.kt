/*
 * Migration that moves each service's redirect URIs into base URLs plus "./"-prefixed relative
 * redirects. apply sends each service with a home URL but no base URL through normalizeUris. That
 * method splits the redirects into relative and absolute sets and derives candidate bases from the
 * absolute ones. A candidate is kept only if every relative URI resolves onto an absolute one, and
 * each kept base removes the absolutes it covers from the shared mutable set.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import java.net.URI
import jetbrains.jetpass.core.net.isURI
import jetbrains.jetpass.userManagement.persistence.appendSlash
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.asSequence

/**
 * Normalize service redirects
 */
public class NormalizeServiceRedirectURIs : MigrationImpl() {
  companion object {
    public fun normalizeUris(serviceHomeUrl: String, serviceRedirectURIs: Iterable<String>): NormalizeUriResult? {
      val homeURL = URI.create(serviceHomeUrl).appendSlash().normalize()
      // Only URIs that isURI accepts are parsed, and opaque ones have no path to relativize, so
      // both kinds are dropped.
      val redirectURIs = serviceRedirectURIs
        .filter { isURI(it) }
        .map { URI.create(it).normalize() }
        .filter { !it.isOpaque }
      val (relativeURIs, absoluteURIs) = getRelativeAndAbsoluteURIs(homeURL, redirectURIs)
      if (relativeURIs.isEmpty()) {
        return null
      }
      // This call removes covered entries from absoluteURIs, so the redirects built below keep
      // only the absolutes that no base explains.
      val baseURLs = extractBaseURLs(absoluteURIs, relativeURIs)
      if (!baseURLs.any()) {
        return null
      }
      val newBaseURLs = baseURLs
        .map { it.toString() }
        .sorted()
      val newRelativeURIs = relativeURIs
        .map { "./$it" }
      // Only the absolute part is sorted; the relative ones keep the set's iteration order.
      val newRedirectURIs = newRelativeURIs + absoluteURIs
        .map { it.toString() }
        .sorted()
      return NormalizeUriResult(newBaseURLs, newRedirectURIs)
    }

    private fun getRelativeAndAbsoluteURIs(homeURL: URI, redirectURIs: Iterable<URI>): Pair<MutableSet<URI>, MutableSet<URI>> {
      val relativeURIs: MutableSet<URI> = HashSet<URI>()
      val absoluteURIs: MutableSet<URI> = HashSet<URI>()
      redirectURIs.forEach {
        if (!it.isAbsolute) {
          relativeURIs.add(it)
        }
      }
      // Relative input is kept as is; absolutes are made relative to the home URL only when no
      // relative URI was given.
      if (relativeURIs.isNotEmpty()) {
        redirectURIs.forEach {
          if (it.isAbsolute) {
            absoluteURIs.add(it)
          }
        }
      }
      else {
        redirectURIs.forEach {
          var relativeUri = homeURL.relativize(it)
          if (relativeUri != it) {
            relativeURIs.add(relativeUri)
            return@forEach
          }
          val redirectURIWithSlash = it.appendSlash()
          relativeUri = homeURL.relativize(redirectURIWithSlash)
          if (relativeUri != redirectURIWithSlash) {
            relativeURIs.add(relativeUri)
            return@forEach
          }
          absoluteURIs.add(it)
        }
      }
      return relativeURIs to absoluteURIs
    }

    private fun extractBaseURLs(absoluteURIs: MutableSet<URI>, relativeURIs: Iterable<URI>): Iterable<URI> {
      return getPotentialBaseURLs(absoluteURIs).filter {
        tryNewBaseURL(it, absoluteURIs, relativeURIs)
      }
    }

    private fun getPotentialBaseURLs(absoluteURIs: Iterable<URI>): Iterable<URI> {
      val result: MutableSet<URI> = HashSet<URI>()
      absoluteURIs.forEach {
        var next = it.appendSlash()
        while (true) {
          result.add(next)
          if (next.rawPath == "/") {
            break
          }
          next = next.resolve("..")
        }
      }
      return result
    }

    private fun tryNewBaseURL(baseURL: URI, absoluteURIs: MutableSet<URI>, relativeURIs: Iterable<URI>): Boolean {
      val absoluteURIsWithSlash = absoluteURIs.mapTo(HashSet<URI>()) { it.appendSlash() }
      val resolvedRelativeURIs = relativeURIs.map { baseURL.resolve(it).appendSlash() }
      if (resolvedRelativeURIs.any { !absoluteURIsWithSlash.contains(it) }) {
        return false
      }
      resolvedRelativeURIs.forEach { absoluteURIsWithSlash.remove(it) }
      val iterator = absoluteURIs.iterator()
      while (iterator.hasNext()) {
        val uri = iterator.next().appendSlash()
        if (!absoluteURIsWithSlash.contains(uri)) {
          iterator.remove()
        }
      }
      return true
    }
  }

  override fun apply() {
    // A null result leaves the service unchanged.
    XdService.all().asSequence()
      .filterNot { it.homeUrl.isNullOrEmpty() }
      .filter { it.baseUrl.isNullOrEmpty() }
      .forEach {
        val result = normalizeUris(it.homeUrl!!, it.redirectURIs)
        if (result != null) {
          it.baseURLs = result.baseURLs
          it.redirectURIs = result.redirectURIs
        }
      }
  }

  data class NormalizeUriResult
  constructor(val baseURLs: Iterable<String>,
              val redirectURIs: Iterable<String>)
}
