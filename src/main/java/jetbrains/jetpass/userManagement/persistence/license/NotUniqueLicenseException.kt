/*
 * Signals that two services share one non-free license, naming each service with its URL, which
 * may be null.
 */
package jetbrains.jetpass.userManagement.persistence.license

import jetbrains.ring.license.InvalidLicenseException

class NotUniqueLicenseException(
    aServiceName: String, aServiceUrl: String?, bServiceName: String, bServiceUrl: String?
) : InvalidLicenseException(
    "Services $aServiceName [$aServiceUrl] and $bServiceName [$bServiceUrl] can\'t have same non-free license"
)
