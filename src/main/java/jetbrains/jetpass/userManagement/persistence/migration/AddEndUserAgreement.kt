/*
 * Migration step that attaches a new end-user agreement to the public settings singleton, but only
 * when none is set yet.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdEndUserAgreement
import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings
import kotlinx.dnq.util.isDefined

class AddEndUserAgreement : MigrationImpl() {
    override fun apply() {

        val settings: XdPublicSettings = XdPublicSettings.instance

        // Checking isDefined first keeps a rerun from replacing an existing agreement with a blank
        // new one.
        if (!settings.isDefined(XdPublicSettings::endUserAgreement)) {
            settings.endUserAgreement = XdEndUserAgreement.new()
        }
    }

}
