/*
 * Adapts an XdService entity to the license library's ApplicationDescriptor, so a License can be
 * checked against a service instead of a standalone build. Release dates and the used-license
 * count are read from the service, with release dates read inside legacyTransactional. Version,
 * build and usage figures are fixed values. applyConstraints trims the users of the service's
 * license down to what a given License allows.
 */
package jetbrains.jetpass.userManagement.persistence.license

import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.ring.license.BuildStatus
import jetbrains.ring.license.License
import jetbrains.ring.license.Product
import jetbrains.ring.license.checker.ApplicationDescriptor

import kotlinx.dnq.query.emptyQuery

class ServiceApplicationDescriptor(val service: XdService, private val hosted: Boolean) : ApplicationDescriptor {
  /**
   * Resolved once at construction from the application name, so later reads return this stored
   * value.
   */
  private val product: Product? = toProduct(service.applicationName)

  override fun getProduct(): Product? {
    return product
  }

  // Long.MAX_VALUE stands for an unknown release date
  override fun getReleaseDate(): Long {
    return legacyTransactional {
      val releaseDate = service.releaseDate
      if (releaseDate != null) releaseDate.millis else java.lang.Long.MAX_VALUE
    }
  }

  /**
   * Returns the same MAX_VALUE sentinel when nothing is stored for this license name and key.
   * ServiceLicenseChecker consults it only after the current release date has failed the upgrade
   * check.
   */
  fun getHistoricalReleaseDate(licenseName: String, licenseKey: String): Long {
    return legacyTransactional {
      val historicalReleaseDate = service.getHistoricalReleaseDate(licenseName, licenseKey)
      if (historicalReleaseDate != null) historicalReleaseDate.millis else java.lang.Long.MAX_VALUE
    }
  }

  /**
   * Version and build numbers are always Integer.MAX_VALUE, and the build status is always
   * RELEASE, whatever the service is.
   */
  override fun getMajorVersion(): Int {
    return Integer.MAX_VALUE
  }

  override fun getMinorVersion(): Int {
    return Integer.MAX_VALUE
  }

  override fun getBuildStatus(): BuildStatus {
    return BuildStatus.RELEASE
  }

  override fun getBuildNumber(): Int {
    return Integer.MAX_VALUE
  }

  override fun isHosted(): Boolean {
    return hosted
  }

  /**
   * Reads usedLicenses from the service's license, or 0 when the service has no license. The
   * project, issue and disk figures below are always 0.
   */
  override fun getUsersNumber(): Int {
    val license = service.license
    return (license?.usedLicenses ?: 0)
  }

  override fun getProjectNumber(): Int {
    return 0
  }

  override fun getIssueNumber(): Long {
    return 0
  }

  override fun getDiskUsage(): Int {
    return 0
  }

  fun applyConstraints(license: License) {
    revokeExtraLicenses(license.totalUserCount)
  }

  /**
   * Both lambdas re-read service.license each time they run. With no license, getUsers yields an
   * empty query and ban does nothing. The message is formatted with a number of users through %d.
   */
  private fun revokeExtraLicenses(allowedUserCount: Int) {
    banExtraUsers(getUsers = { service.license?.users ?: emptyQuery(XdBaseUser) },
        allowedUserCount,
        ban = { service.license?.users?.remove(this) },
        message = "Revoked " + service.name + " license from %d users due to license limitations"
    )
  }

  companion object {
    /**
     * Names must match exactly. Any other name, including null, gives a null product.
     */
    fun toProduct(applicationName: String?): Product? = when (applicationName) {
      "YouTrack" -> Product.YOUTRACK
      "Hub" -> Product.HUB
      "Upsource" -> Product.UPSOURCE
      else -> null
    }
  }
}
