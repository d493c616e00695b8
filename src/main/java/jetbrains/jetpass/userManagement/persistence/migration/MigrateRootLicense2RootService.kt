/*
 * Finds license settings whose service link is empty and points each one at the root service.
 * doUnit takes the query and the setter, and reports the count and the elapsed milliseconds.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

/**
 * Binds every license settings without a service to the root service.
 */
class MigrateRootLicense2RootService : MigrationImpl() {
    override fun apply() {
        doUnit("Assigned root service to %d license(s) in %dms", LicenseSettingsWithoutService, RootServiceAssigner)
    }
}

internal object LicenseSettingsWithoutService : () -> XdQuery<XdLicenseSettings> {
    override fun invoke(): XdQuery<XdLicenseSettings> {
        return XdLicenseSettings.query(XdLicenseSettings::service eq null)
    }
}

internal object RootServiceAssigner : (XdLicenseSettings) -> Unit {
    override fun invoke(settings: XdLicenseSettings) {
        // Once this is set, the settings no longer match the service-is-null query, so a second
        // run changes nothing.
        settings.service = XdRoots.rootService as XdService
    }
}
