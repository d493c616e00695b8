package jetbrains.jetpass.auth.module.dnq.ui.json

/**
 * A login button that starts login at url.
 */
class ButtonAuthModuleJSON : AuthModuleJSON() {
    /**
     * Both start null and are set after construction, like name.
     */
    var url: String? = null
    var icon: String? = null
}
