// Stand-in for the licence library's LicenseReader (jetbrains.ring.license.reader, not fetched).
// This stand-in holds no means to read a key, so it refuses every key and never returns a License:
// an empty key with EmptyLicenseKeyException, any other with LicenseReadException.
package jetbrains.ring.license.reader

import jetbrains.ring.license.License

class LicenseReader {

    @Throws(LicenseReadException::class)
    fun read(name: String?, key: String?): License {
        if (key.isNullOrBlank()) {
            throw EmptyLicenseKeyException()
        }
        throw LicenseReadException("License key cannot be read: this build has no licence reader")
    }
}
