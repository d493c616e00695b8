/*
 * Resolves a possibly relative URI against an optional base URL, and trims trailing slashes from
 * strings.
 */
package jetbrains.jetpass.userManagement.persistence

import java.net.URI

object UriConcatenator {

  fun concat(baseURL: String?, uri: String): URI {
    // The added slash makes resolve keep the base's last segment: base /hub with relative api
    // gives /hub/api, not /api.
    val baseURI = if (baseURL.isNullOrEmpty()) null else URI(baseURL).appendSlash().normalize()
    val resultURI = URI.create(uri).normalize()

    return if (baseURI != null && !resultURI.isAbsolute) {
      baseURI.resolve(resultURI)
    } else {
      resultURI
    }

  }

  fun stripSlash(uri: String): String {
    val lastNonSlashIndex = uri.indices
      .findLast { idx -> uri[idx] != '/' }
    // An all-slash or empty input returns an empty string.
    return if (lastNonSlashIndex == null) "" else uri.substring(0..lastNonSlashIndex)
  }
}

fun URI.appendSlash(): URI {
  val uriString = this.toString()
  return if (uriString.endsWith("/")) this else URI.create("$this/")
}
