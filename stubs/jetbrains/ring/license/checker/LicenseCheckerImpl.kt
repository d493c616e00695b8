// Stand-in for the licence library's LicenseCheckerImpl (jetbrains.ring.license.checker, not fetched): only the
// members this project calls or overrides. Each check does what its name says on the License it is given and
// throws an InvalidLicenseException (or a subclass) when the License fails it. Open because the project subclasses it.
package jetbrains.ring.license.checker

import jetbrains.ring.license.InvalidLicenseException
import jetbrains.ring.license.License

open class LicenseCheckerImpl(
    protected val license: License,
    protected val applicationDescriptor: ApplicationDescriptor
) {

    /**
     * Product, deployment (hosted or not), expiration and upgrade expiration.
     */
    @Throws(InvalidLicenseException::class)
    fun checkBasicValidity() {
        checkProduct()
        checkDeployment()
        checkExpiration()
        checkUpgradeExpiration()
    }

    @Throws(InvalidLicenseException::class)
    fun checkProduct() {
        val product = applicationDescriptor.getProduct()
        if (product == null || license.product != product) {
            throw InvalidLicenseException("License ${license.name} is for ${license.product}, not for $product")
        }
    }

    @Throws(InvalidLicenseException::class)
    private fun checkDeployment() {
        if (license.isHosted != applicationDescriptor.isHosted()) {
            throw InvalidLicenseException(
                "License ${license.name} is for a ${if (license.isHosted) "hosted" else "stand-alone"} installation")
        }
    }

    @Throws(InvalidLicenseException::class)
    fun checkExpiration() {
        if (System.currentTimeMillis() > license.expirationTime) {
            throw InvalidLicenseException("License ${license.name} has expired")
        }
    }

    @Throws(UpgradeExpiredException::class)
    open fun checkUpgradeExpiration() {
        if (license.upgradeExpirationTime < applicationDescriptor.getReleaseDate()) {
            throw UpgradeExpiredException(license)
        }
    }

    @Throws(LicenseUserNumberExceededException::class)
    open fun checkUsersLimitNotExceeded() {
        if (applicationDescriptor.getUsersNumber() > license.userCount) {
            throw LicenseUserNumberExceededException(license)
        }
    }

    @Throws(LicenseUserNumberExceededException::class)
    protected open fun checkAllowsMoreUsers() {
        if (applicationDescriptor.getUsersNumber() >= license.userCount) {
            throw LicenseUserNumberExceededException(license)
        }
    }

    @Throws(LicenseLimitException::class)
    protected open fun checkDiskUsage() {
        if (applicationDescriptor.getDiskUsage() > license.diskSpace) {
            throw LicenseLimitException("Disk usage exceeds the limit of license ${license.name}")
        }
    }

    @Throws(LicenseLimitException::class)
    protected open fun checkCanChangeLogo() {
        if (license.isLogoChangeForbidden) {
            throw LicenseLimitException("License ${license.name} forbids changing the logo")
        }
    }
}
