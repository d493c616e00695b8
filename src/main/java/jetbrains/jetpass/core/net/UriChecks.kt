package jetbrains.jetpass.core.net

import java.net.URI
import java.net.URISyntaxException

/**
 * Any string the URI parser accepts, including relative ones and the empty string.
 */
fun isURI(value: String): Boolean = try {
    URI(value)
    true
} catch (e: URISyntaxException) {
    false
}

/**
 * Null or empty is valid; otherwise every item must be an absolute URL of a known protocol.
 */
fun isValidURLs(value: String?): Boolean = UriDecoder.splitAndTrim(value).all {
    try {
        // toURL throws for a relative URI or a scheme with no handler, which gives false.
        URI(it).toURL()
        true
    } catch (e: Exception) {
        false
    }
}

/**
 * Null or empty is valid; otherwise every item must be a URI, relative ones included.
 */
fun isValidURIs(value: String?): Boolean = UriDecoder.splitAndTrim(value).all { isURI(it) }
