// Stand-in for the licence library's UpgradeExpiredException (jetbrains.ring.license.checker, not fetched):
// the licence's upgrade period ended before this release.
package jetbrains.ring.license.checker

import jetbrains.ring.license.InvalidLicenseException
import jetbrains.ring.license.License

class UpgradeExpiredException(license: License) :
    InvalidLicenseException("Upgrade period of license ${license.name} ended before this release")
