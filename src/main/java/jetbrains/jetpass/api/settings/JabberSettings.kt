/*
 * Settings exposing the Jabber password, which may be null.
 */
package jetbrains.jetpass.api.settings

interface JabberSettings : Settings {
    val password: String?
}
