// Stand-in for the web framework's host-to-base-URL configuration: only the default base URL.
package webr.framework.url

import webr.framework.controller.BaseApplication

class HostToBaseUrlConfiguration {
    var defaultBaseUrl: String
        get() = BaseApplication.defaultBaseUrl ?: ""
        set(value) {
            BaseApplication.defaultBaseUrl = value
        }
}
