/*
 * Extends the base license checker so that upgrade expiry also accepts an earlier release of the
 * same version line. It runs checkBasicValidity after several limit checks.
 */
package jetbrains.jetpass.userManagement.persistence.license

import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.ring.license.License
import jetbrains.ring.license.checker.LicenseCheckerImpl
import jetbrains.ring.license.checker.LicenseLimitException
import jetbrains.ring.license.checker.LicenseUserNumberExceededException
import jetbrains.ring.license.checker.UpgradeExpiredException

open class HostLicenseChecker(
    license: License,
    private val licenseKey: String,
    private val hubApplicationDescriptor: HubApplicationDescriptor
) : LicenseCheckerImpl(license, hubApplicationDescriptor) {

    @kotlin.Throws(UpgradeExpiredException::class)
    override fun checkUpgradeExpiration() {
        legacyTransactional {
            val applicationDescriptor = applicationDescriptor
            val releaseDate = applicationDescriptor.releaseDate
            // A release date of Long.MAX_VALUE skips the check; return@legacyTransactional leaves
            // only the block and raises no error.
            if (releaseDate == java.lang.Long.MAX_VALUE) {
                return@legacyTransactional
            }
            val license = license
            val upgradeExpirationTime = license.upgradeExpirationTime
            // For example, with release 200 and upgrade expiry 150, a historical release date of
            // 120 passes and 160 throws.
            if (upgradeExpirationTime < releaseDate) {
                val historicalReleaseDate = hubApplicationDescriptor.getHistoricalReleaseDate(license.name, licenseKey)
                // A historical date of MAX_VALUE is treated as unknown, so the check falls through
                // to the exception.
                if (historicalReleaseDate != java.lang.Long.MAX_VALUE && upgradeExpirationTime >= historicalReleaseDate) {
                    return@legacyTransactional
                }
                throw UpgradeExpiredException(license)
            }
        }
    }

    @kotlin.Throws(LicenseUserNumberExceededException::class)
    final override fun checkUsersLimitNotExceeded() {
        val license = license
        val licenseUserCount = license.totalUserCount
        if (licenseUserCount != java.lang.Integer.MAX_VALUE) {
            val applicationDescriptor = applicationDescriptor
            if (applicationDescriptor.usersNumber > licenseUserCount) {
                throw LicenseUserNumberExceededException(license)
            }
        }
        checkBasicValidity()
    }

    @kotlin.Throws(LicenseLimitException::class)
    public override fun checkDiskUsage() {
        // The base check runs first, so its exception propagates before checkBasicValidity is
        // reached.
        super.checkDiskUsage()
        checkBasicValidity()
    }

    @kotlin.Throws(LicenseUserNumberExceededException::class)
    public override fun checkAllowsMoreUsers() {
        super.checkAllowsMoreUsers()
        checkBasicValidity()
    }

    @kotlin.Throws(LicenseLimitException::class)
    public override fun checkCanChangeLogo() {
        super.checkCanChangeLogo()
        checkBasicValidity()
    }
}
