/*
 * Settings whose white list is held as one string, which may be null.
 */
package jetbrains.jetpass.api.settings

interface ThrottlingSettings : Settings {
    val whiteList: String?
}
