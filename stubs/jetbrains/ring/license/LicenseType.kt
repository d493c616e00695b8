// Stand-in for the licence library's LicenseType (jetbrains.ring.license, not fetched): only the values this project names.
package jetbrains.ring.license

enum class LicenseType {
    FREE,
    TRIAL
}
