/*
 * Describes a toggleable feature and keeps a fixed registry of known flags that can be looked up
 * by key.
 */
package jetbrains.jetpass.userManagement.persistence.feature

class FeatureFlag(
    val key: String,
    val name: String,
    val description: String,
    val isRestartRequired: Boolean,
    val isScoped: Boolean,
    val isHidden: Boolean,
    val isEnabledByDefault: Boolean,
    val onChange: (Boolean) -> Unit = {}
) {
    companion object {

        const val CLIENT_CERT_AUTH_KEY = "jetbrains.hub.auth.client.certificate.feature"

        /**
         * Positional flags follow constructor order: restart required, scoped, hidden, enabled by
         * default. All three entries are hidden and off by default, and none sets onChange.
         */
        val values: List<FeatureFlag> = mutableListOf(
            FeatureFlag(CLIENT_CERT_AUTH_KEY, "Client Certificate Authentication", "Enables login with a client certificate", false, false, true, false),
            FeatureFlag("jetbrains.hub.auth.window.login.feature", "Window Login", "Enables the option to log in with a popup window", false, true, true, false),
            FeatureFlag("jetbrains.hub.dark.ui.feature", "Dark UI", "Enables the brand new dark UI", false, true , true, false)
        )

        fun find(key: String): FeatureFlag? {
            // Linear search returning the first flag with an equal key, or null.
            return values.find { it.key == key }
        }
    }
}
