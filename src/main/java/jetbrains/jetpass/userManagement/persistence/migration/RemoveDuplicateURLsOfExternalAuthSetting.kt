/*
 * Makes the url of every external auth module unique. The first module seen with a url keeps it,
 * and each later module with the same url gets a random eight-character alphanumeric uniqueSuffix
 * parameter appended. Modules whose url is not defined are deleted.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalAuthModule
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.isDefined
import org.apache.commons.lang.RandomStringUtils

@Suppress("unused")
class RemoveDuplicateURLsOfExternalAuthSetting: MigrationImpl() {
    override fun apply() {
        val urls = HashSet<String>()
        XdExternalAuthModule.all().toList().forEach {settings ->
            if (settings.isDefined(XdExternalAuthModule::class.java, XdExternalAuthModule::url)) {
                val moduleURL = settings.url
                if (urls.contains(moduleURL)) {
                    // A url that already has a query string gets & before the suffix, and any
                    // other url gets ? instead.
                    val prefix = if(moduleURL.contains("?")) "&" else "?"//ignore hash in the url for now
                    settings.url = "${moduleURL}${prefix}uniqueSuffix=${RandomStringUtils.randomAlphanumeric(8)}"
                } else {
                    urls.add(moduleURL)
                }
            } else {
                settings.delete()
            }
        }
    }
}
