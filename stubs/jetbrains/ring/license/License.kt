// Stand-in for the licence library's License (jetbrains.ring.license, not fetched): only the members this project reads.
// A License comes from LicenseReader alone, and that reader refuses every key, so none is ever made here:
// the constructor is private and nothing calls it.
package jetbrains.ring.license

class License private constructor(
    val name: String,
    val product: Product,
    val isHosted: Boolean,
    val majorVersion: Int,
    val minorVersion: Int,
    val buildNumber: Int,
    val licenseType: LicenseType,
    // Times are in milliseconds since the epoch; Long.MAX_VALUE means never.
    val generationTime: Long,
    val expirationTime: Long,
    val upgradeExpirationTime: Long,
    val isLogoChangeForbidden: Boolean,
    val isGuestBanForbidden: Boolean,
    val isHttpsAllowed: Boolean,
    // Counts and limits: Int.MAX_VALUE (Long.MAX_VALUE for issues) means unlimited.
    val userCount: Int,
    val projectCount: Int,
    val diskSpace: Int,
    val reporterCount: Int,
    val issueCount: Long,
    val isLdapEnabled: Boolean,
    val isTrackerDisabled: Boolean,
    val isAgileDisabled: Boolean
)
