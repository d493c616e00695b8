// Stand-in for the licence library's LicenseLimitException (jetbrains.ring.license.checker, not fetched):
// a licence limit (users, disk, logo change) that the application goes beyond.
package jetbrains.ring.license.checker

import jetbrains.ring.license.InvalidLicenseException

open class LicenseLimitException(message: String) : InvalidLicenseException(message)
