/*
 * Makes auth module names unique, ignoring case, across all auth modules, then does the same for
 * external auth module URLs. Each pass walks the modules in query order and keeps a lower-cased
 * set of values already seen. A later module whose value collides is given a new value with an
 * increasing counter until it is free.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import java.net.URI
import javax.ws.rs.core.UriBuilder
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalAuthModule
import kotlinx.dnq.query.iterator
import kotlin.text.Regex

class FixNotUniqueAuthModuleNameAndName : MigrationImpl() {

    override fun apply() {
        makeUniqueName()
        makeUniqueUrl()
    }

    private fun makeUniqueName() {
        val uniqueAuthModuleNames = HashSet<String>()
        for (authModule in XdAuthModule.all()) {
            var name = authModule.name
            var increment = 0
            // Example: after "Google", a module named "google" becomes "google (1)"; if that is
            // also taken, incrementName strips " (1)" and tries "google (2)".
            while (uniqueAuthModuleNames.contains(name.toLowerCase())) {
                name = incrementName(name, ++increment)
            }
            // Modules that did not collide are never written.
            if (increment > 0) {
                authModule.name = name
            }
            uniqueAuthModuleNames.add(name.toLowerCase())
        }
    }

    private fun incrementName(name: String, inc: Int): String {
        // The pattern must match the whole name, so "LDAP (3)" has the base "LDAP", while
        // "LDAP(3)" has no space and is used as the base unchanged.
        val result = NAME_PATTERN.matchEntire(name)
        val nameBase = result?.destructured?.let { (base) -> base } ?: name

        return "$nameBase ($inc)"
    }

    private fun makeUniqueUrl() {
        val uniqueAuthModuleNames = HashSet<String>()
        for (authSetting in XdExternalAuthModule.all()) {
            var url = authSetting.url
            var increment = 0
            while (uniqueAuthModuleNames.contains(url.toLowerCase())) {
                url = incrementUrl(url, ++increment)
            }
            if (increment > 0) {
                authSetting.url = url
            }
            uniqueAuthModuleNames.add(url.toLowerCase())
        }
    }

    private fun incrementUrl(url: String, inc: Int): String {
        // String parsing is tried first, then java.net.URI; if both fail, the module gets a fixed
        // localhost URL with the counter.
        val builder = try {
            UriBuilder.fromUri(url)
        } catch (e: Exception) {
            try {
                UriBuilder.fromUri(URI.create(url))
            } catch (e: Exception) {
                UriBuilder.fromUri("http://localhost")
            }
        }

        return builder.queryParam("unique", inc).toString()
    }

    companion object {
        private val NAME_PATTERN = Regex("(.*)\\s\\(\\d+\\)")
    }
}
