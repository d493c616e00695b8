// Stand-in for the licence library's InvalidLicenseException (jetbrains.ring.license, not fetched):
// the base of every licence refusal; open because the project subclasses it.
package jetbrains.ring.license

open class InvalidLicenseException(message: String) : Exception(message)
