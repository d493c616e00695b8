package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

internal object RootServiceAssigner : (XdLicenseSettings) -> Unit {
    override fun invoke(settings: XdLicenseSettings) {
        // Overwrites any current service; the cast throws if rootService is not an XdService.
        settings.service = XdRoots.rootService as XdService
    }
}
