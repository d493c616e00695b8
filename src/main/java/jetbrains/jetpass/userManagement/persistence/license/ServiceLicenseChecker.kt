/*
 * Extends LicenseCheckerImpl with two checks that read the service through
 * ServiceApplicationDescriptor. The upgrade check passes when the current release date is unknown,
 * or when either the current or the historical release date is not after the license's upgrade
 * expiration. The user check compares used licenses with the license's total.
 */
package jetbrains.jetpass.userManagement.persistence.license

import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.ring.license.License
import jetbrains.ring.license.checker.LicenseCheckerImpl
import jetbrains.ring.license.checker.LicenseUserNumberExceededException
import jetbrains.ring.license.checker.UpgradeExpiredException

class ServiceLicenseChecker(license: License,
                            private val licenseKey: String,
                            private val serviceApplicationDescriptor: ServiceApplicationDescriptor)
: LicenseCheckerImpl(license, serviceApplicationDescriptor) {

  @Throws(UpgradeExpiredException::class)
  override fun checkUpgradeExpiration() {
    legacyTransactional {
      val releaseDate = applicationDescriptor.releaseDate
      // Example: with an expiration of 100 and a release date of 200, the first test fails. A
      // historical date of 90 then passes, while a historical date of 150 or a missing one
      // (MAX_VALUE) throws.
      if (releaseDate != java.lang.Long.MAX_VALUE) {
        val upgradeExpirationTime = license.upgradeExpirationTime
        if (upgradeExpirationTime < releaseDate) {
          val histReleaseDate = serviceApplicationDescriptor.getHistoricalReleaseDate(license.name, licenseKey)
          if (histReleaseDate == java.lang.Long.MAX_VALUE || upgradeExpirationTime < histReleaseDate) {
            throw UpgradeExpiredException(license)
          }
        }
      }
    }
  }

  @Throws(LicenseUserNumberExceededException::class)
  fun checkNumberOfUsersIsNotExceeded() {
    val licenseUserCount = license.totalUserCount
    // A total of Integer.MAX_VALUE skips the check entirely. Equal counts pass, and only strictly
    // more used licenses throw.
    if (licenseUserCount != Integer.MAX_VALUE) {
      val usersNumber = applicationDescriptor.usersNumber
      if (usersNumber > licenseUserCount) {
        throw LicenseUserNumberExceededException(license)
      }
    }
  }
}
