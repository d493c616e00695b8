// Stand-in for the licence library's LicenseUserNumberExceededException (jetbrains.ring.license.checker, not fetched):
// more users than the licence allows.
package jetbrains.ring.license.checker

import jetbrains.ring.license.License

class LicenseUserNumberExceededException(license: License) :
    LicenseLimitException("Number of users exceeds the limit of license ${license.name}")
