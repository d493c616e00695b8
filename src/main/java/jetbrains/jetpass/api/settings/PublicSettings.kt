/*
 * Settings exposing the UI locale, typed here as non-null.
 */
package jetbrains.jetpass.api.settings

interface PublicSettings : Settings {
    val locale: Locale
}
