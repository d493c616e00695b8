/*
 * Reports this Hub installation's licensing facts to the license checker. Product and release date
 * are read from the host service inside a legacy transaction, build status comes from the version
 * string, and the user count covers users not banned. Version, build, issue, project and disk
 * figures are fixed at zero. applyConstraints enforces a license: it first unbans the guest if the
 * license requires that, then bans users beyond the allowed total. applicationVersion and jetPass
 * must be set before getBuildStatus or isHosted run, or the lateinit access throws.
 */
package jetbrains.jetpass.userManagement.persistence.license

import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.ring.license.BuildStatus
import jetbrains.ring.license.License
import jetbrains.ring.license.Product
import jetbrains.ring.license.checker.ApplicationDescriptor
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import org.joda.time.DateTime

class HubApplicationDescriptor : ApplicationDescriptor {
    var hosted: Boolean = false
    lateinit var applicationVersion: String
    lateinit var jetPass: JetPassMainApp

    override fun getProduct(): Product? {
        return legacyTransactional {
            ServiceApplicationDescriptor.toProduct(XdRoots.rootService.hostService.applicationName)
        }
    }

    override fun getReleaseDate(): Long = legacyTransactional {
        // A missing release date becomes Long.MAX_VALUE, so callers always get a number.
        XdRoots.rootService.hostService.releaseDate?.millis ?: Long.MAX_VALUE
    }

    fun getHistoricalReleaseDate(licenseName: String, licenseKey: String): Long = legacyTransactional {
        // Same Long.MAX_VALUE fallback when no historical date is stored for this license name and
        // key.
        XdRoots.rootService.hostService.getHistoricalReleaseDate(licenseName, licenseKey)?.millis ?: Long.MAX_VALUE
    }

    fun setReleaseDate(releaseDate: Long) = legacyTransactional {
        XdRoots.rootService.hostService.releaseDate = DateTime(releaseDate)
    }

    override fun getMajorVersion(): Int {
        return 0
    }

    override fun getMinorVersion(): Int {
        return 0
    }

    override fun getBuildStatus(): BuildStatus {
        // The checks run in order and the first match wins, so "2.0 EAP RC" in any case reports
        // EAP, not RELEASE_CANDIDATE.
        val version = applicationVersion.toLowerCase()
        return when {
            version.contains("eap") -> BuildStatus.EAP
            version.contains("beta") -> BuildStatus.BETA
            version.contains("rc") || version.contains("release candidate") -> BuildStatus.RELEASE_CANDIDATE
            else -> BuildStatus.RELEASE
        }
    }

    override fun getBuildNumber(): Int {
        return 0
    }

    override fun isHosted(): Boolean {
        return jetPass.isHostedInstance();
    }

    override fun getUsersNumber(): Int {
        return legacyTransactional {
            // Counts every user whose banned flag is not true.
            XdBaseUser.query(XdBaseUser::banned ne true).size()
        }
    }

    override fun getIssueNumber(): Long {
        return 0
    }

    override fun getProjectNumber(): Int {
        return 0
    }

    override fun getDiskUsage(): Int {
        return 0
    }

    companion object {
        /**
         * Sets the flag and a fixed reason; it opens no transaction of its own.
         */
        fun banDueToLicenseLimitation(user: XdBaseUser) {
            user.banned = true;
            user.banReason = "License is no longer available";
        }
    }

    fun applyConstraints(license: License) {
        if (license.isGuestBanForbidden) {
            unBanGuest()
        }
        banExtraUsers(license.totalUserCount)
    }

    private fun unBanGuest() {
        val guest = XdRoots.guest
        // If there is no guest, nothing happens; a guest who is already unbanned is left as is.
        if (guest != null && guest.banned) {
            guest.banned = false
        }
    }

    private fun banExtraUsers(allowedUserCount: Int) {
        // Passes a source of all users, the allowed count, the ban action as a receiver lambda and
        // a message template with a %d for the number banned.
        banExtraUsers({ XdBaseUser.all() }, allowedUserCount, { banDueToLicenseLimitation(this) }, "Banned %d users due to license limitations")
    }
}
