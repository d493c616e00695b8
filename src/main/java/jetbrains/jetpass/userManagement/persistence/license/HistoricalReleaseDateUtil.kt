/*
 * Finds the earliest release date in a service's recorded history among entries with the same
 * major.minor version and the same license name and key.
 */
package jetbrains.jetpass.userManagement.persistence.license

import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import org.joda.time.DateTime

fun XdService.getHistoricalReleaseDate(licenseName: String?, licenseKey: String?): DateTime? {
    val referenceVersion = version
    if (referenceVersion.isNullOrEmpty()) return null
    // The fold starts from null and keeps the earlier date each step, so the result is null when
    // the service has no version or no entry matches.
    return ServiceHistorySnapshot.getHistory(this)
        .asSequence()
        .filter {
            it.version.matchesMinorVersion(referenceVersion)
                    && it.matchesLicense(licenseName, licenseKey)
        }
        .fold(null as DateTime?) { acc, element -> min(acc, element.getReleaseDateWithFallback()) }
}

private fun ServiceHistorySnapshot.matchesLicense(licenseName: String?, licenseKey: String?)
        = this.licenseName == licenseName && this.licenseKey == licenseKey

private fun min(a: DateTime?, b: DateTime?): DateTime? =
    if (a == null) b else if (b == null) a else if (a.isBefore(b)) a else b

/**
 * For example, "2023.1.5" matches "2023.1.7" because the first two parts agree. "2023" never
 * matches "2023.1" because it has fewer than two parts, but equal strings match even without dots.
 */
fun String?.matchesMinorVersion(referenceVersion: String?): Boolean {
    if (this.isNullOrEmpty() || referenceVersion.isNullOrEmpty()) return false
    if (this == referenceVersion) return true
    val ref = referenceVersion.split('.', limit = 3)
    val chk = split('.', limit = 3)
    return ref.size >= 2 && chk.size >= 2 && ref[0] == chk[0] && ref[1] == chk[1]
}
