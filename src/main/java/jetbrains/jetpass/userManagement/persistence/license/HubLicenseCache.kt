/*
 * Parses license keys into License objects, caches them per settings uuid, and checks them against
 * the Hub or against a service. A license counts as the host license when its service equals the
 * root service's hostService. Host licenses are checked through createHostLicenseChecker, and all
 * others through a ServiceLicenseChecker built with a ServiceApplicationDescriptor. The shared
 * state is the licenses map, which only getLicense reads, while checkLicense and applyConstraints
 * parse the key afresh on each call.
 */
package jetbrains.jetpass.userManagement.persistence.license

import java.util.concurrent.ConcurrentHashMap

import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.ring.license.InvalidLicenseException
import jetbrains.ring.license.License
import jetbrains.ring.license.LicenseType
import jetbrains.ring.license.reader.EmptyLicenseKeyException
import jetbrains.ring.license.reader.LicenseReadException
import jetbrains.ring.license.reader.LicenseReader

import kotlinx.dnq.query.and
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query

open class HubLicenseCache(val hubApplicationDescriptor: HubApplicationDescriptor) {

    /**
     * Keyed by XdLicenseSettings.uuid. getLicense never compares the stored key, so an entry keeps
     * being returned for its uuid until clearCache removes it.
     */
    private val licenses = ConcurrentHashMap<String, License>()

    private val licenseReader = LicenseReader()

    @Throws(InvalidLicenseException::class)
    open fun getHostLicenseChecker(): HostLicenseChecker {
        val settings = XdRoots.hubLicense
        val license = getLicense(settings)
        // The key is read only after getLicense, and a null key throws a NullPointerException
        // here, which isHubLicenseValid does not catch.
        val licenseKey = settings.licenseKey!!
        return createHostLicenseChecker(license, licenseKey)
    }

    fun isHubLicenseValid() : Boolean {
        return try {
            // Only basic validity is checked here, not product, expiration or user count.
            getHostLicenseChecker().checkBasicValidity()
            true
        } catch (e : InvalidLicenseException) {
            false
        }
    }

    @Throws(LicenseReadException::class)
    open fun getLicense(licenseSettings : XdLicenseSettings): License {
        val id = licenseSettings.uuid
        val name = licenseSettings.licenseName
        val key = licenseSettings.licenseKey
        // The lookup is a fast path without locking. Two threads can both miss and both parse the
        // key.
        var license = licenses[id]
        if (license != null) return license
        val newLicense = licenseReader.read(name, key)
        // putIfAbsent keeps whichever License was stored first, so every caller gets the same
        // instance for an id even after a race.
        val prevLicense = licenses.putIfAbsent(id, newLicense)
        return prevLicense ?: newLicense
    }

    fun getServiceApplicationDescriptor(service: XdService) =
            ServiceApplicationDescriptor(service, hubApplicationDescriptor.isHosted())

    fun clearCache(id: String) {
        licenses.remove(id)
    }

    /**
     * Returns null when the license passes the checks, otherwise the exception message. A null key
     * is reported through EmptyLicenseKeyException without running any checks.
     */
    fun getInvalidityReason(service: XdService, license: License, licenseKey: String?): String? {
        try {
            if (licenseKey == null) {
                throw EmptyLicenseKeyException()
            } else {
                checkLicense(service, license, licenseKey)
            }
            return null
        } catch (e: InvalidLicenseException) {
            return e.message
        }
    }

    @Throws(InvalidLicenseException::class)
    private fun checkLicense(service: XdService, license: License, licenseKey: String) {
        val isHostLicense = service == XdRoots.rootService.hostService
        if (isHostLicense) {
            val licenseChecker = createHostLicenseChecker(license, licenseKey)
            licenseChecker.checkBasicValidity()
        } else {
            val descriptor = getServiceApplicationDescriptor(service)
            val licenseChecker = ServiceLicenseChecker(license, licenseKey, descriptor)
            licenseChecker.checkProduct()
            licenseChecker.checkExpiration()
            licenseChecker.checkUpgradeExpiration()
            licenseChecker.checkNumberOfUsersIsNotExceeded()
        }
    }

    @Throws(InvalidLicenseException::class)
    open fun checkLicense(licenseSettings: XdLicenseSettings) {
        val service = licenseSettings.service
        val name = licenseSettings.licenseName
        val licenseKey = licenseSettings.licenseKey ?: throw EmptyLicenseKeyException()
        val license = licenseReader.read(name, licenseKey)
        // The scan covers the stored settings, so the settings passed in take part only if they
        // are already stored.
        checkUniqueness()
        val isHostLicense = service == XdRoots.rootService.hostService
        if (isHostLicense) {
            val licenseChecker = createHostLicenseChecker(license, licenseKey)
            licenseChecker.checkProduct()
        } else {
            val descriptor = getServiceApplicationDescriptor(service)
            val licenseChecker = ServiceLicenseChecker(license, licenseKey, descriptor)
            licenseChecker.checkProduct()
        }
    }

    @Throws(InvalidLicenseException::class)
    open fun applyConstraints(licenseSettings: XdLicenseSettings) {
        val service = licenseSettings.service
        val name = licenseSettings.licenseName
        val licenseKey = licenseSettings.licenseKey ?: throw EmptyLicenseKeyException()
        val license = licenseReader.read(name, licenseKey)
        val isHostLicense = service == XdRoots.rootService.hostService
        if (isHostLicense) {
            hubApplicationDescriptor.applyConstraints(license)
        } else {
            val descriptor = getServiceApplicationDescriptor(service)
            descriptor.applyConstraints(license)
        }
    }

    /**
     * Throws NotUniqueLicenseException when two paid settings share a key. For example, with A
     * then B both holding commercial key K, A is stored first, then B hits it and the exception
     * names B's service before A's.
     */
    private fun checkUniqueness() {
        val key2uuid = HashMap<String, XdLicenseSettings>()
        // Only settings with both a name and a key are scanned. Each key is parsed again here
        // without using the cache.
        for (thisLicense in XdLicenseSettings.query(XdLicenseSettings::licenseName ne null and (XdLicenseSettings::licenseKey ne null)).asSequence()) {
            val licenseKey = thisLicense.licenseKey!!
            val info = licenseReader.read(thisLicense.licenseName, licenseKey)
            if (info.licenseType == LicenseType.FREE || info.licenseType == LicenseType.TRIAL) {
                // free and trial licenses are not checked for uniqueness
                continue
            }
            val thatLicense = key2uuid[licenseKey]
            if (thatLicense == null) key2uuid[licenseKey] = thisLicense
            else {
                val thisService = thisLicense.service
                val thatService = thatLicense.service
                throw NotUniqueLicenseException(
                        thisService.name, thisService.homeUrl,
                        thatService.name, thatService.homeUrl)
            }
        }
    }

    /**
     * Both host paths build their checker through this overridable factory, so a subclass can
     * substitute its own HostLicenseChecker.
     */
    open protected fun createHostLicenseChecker(license: License, licenseKey: String): HostLicenseChecker {
        return HostLicenseChecker(license, licenseKey, hubApplicationDescriptor)
    }
}
