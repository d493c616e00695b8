package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

internal object LicenseSettingsWithoutService : () -> XdQuery<XdLicenseSettings> {
    override fun invoke(): XdQuery<XdLicenseSettings> {
        // Selects license settings whose service link is still null.
        return XdLicenseSettings.query(XdLicenseSettings::service eq null)
    }
}
