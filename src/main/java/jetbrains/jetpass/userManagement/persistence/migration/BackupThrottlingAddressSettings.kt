/*
 * Copies the general throttling flag and white list into the address fields, then disables it and
 * clears its list; copying must come first, or the address fields would receive false and null.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdThrottlingSettings

class BackupThrottlingAddressSettings : MigrationImpl() {
    override fun apply() {
        with(XdThrottlingSettings.instance) {
            addressThrottlingEnabled = enabled
            addressWhiteList = whiteList
            enabled = false
            whiteList = null
        }
    }
}
