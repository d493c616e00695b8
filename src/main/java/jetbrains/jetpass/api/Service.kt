/*
 * Read-only view of a registered service: its id and aliases from IdItem, plus the URLs, roles,
 * license, secret and release data it carries.
 */
package jetbrains.jetpass.api

import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.api.settings.LicenseSettings
import java.util.Calendar

interface Service : IdItem {
    fun getIconUrl(): String?
    fun getLicenseSettings(): LicenseSettings?
    fun getRedirectUris(): Iterable<String>?
    fun getBaseUrls(): Iterable<String>?
    fun getProjectRoles(): Iterable<ProjectRole>
    fun getSecret(): String?
    fun getVersion(): String?
    fun getReleaseDate(): Calendar?
}
