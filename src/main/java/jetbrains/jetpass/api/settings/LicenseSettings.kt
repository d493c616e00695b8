/*
 * Settings exposing a license name and key, either of which may be null.
 */
package jetbrains.jetpass.api.settings

interface LicenseSettings : Settings {
    fun getLicenseName(): String?
    fun getLicenseKey(): String?
}
