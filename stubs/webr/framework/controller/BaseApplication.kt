// Stand-in for the web framework's application: only the default base URL that this project reads.
package webr.framework.controller

import java.net.URL

object BaseApplication {
    /** The base URL last set on the host-to-base-URL configuration, or null while none is set. */
    @Volatile
    internal var defaultBaseUrl: String? = null

    fun getDefaultBaseURL(): URL? = defaultBaseUrl?.let { URL(it) }
}
