/*
 * Settings naming the folder used for imports, which may be null.
 */
package jetbrains.jetpass.api.settings

interface ImportSettings : Settings {
    val importFolder: String?
}
