// Stand-in for the licence library's LicenseReadException (jetbrains.ring.license.reader, not fetched):
// thrown by LicenseReader for a key it cannot read, which here is every key.
package jetbrains.ring.license.reader

import jetbrains.ring.license.InvalidLicenseException

open class LicenseReadException(message: String) : InvalidLicenseException(message)
