// Stand-in for the licence library's EmptyLicenseKeyException (jetbrains.ring.license.reader, not fetched):
// thrown for a missing or empty licence key.
package jetbrains.ring.license.reader

class EmptyLicenseKeyException : LicenseReadException("License key is empty")
