package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import org.apache.commons.lang.RandomStringUtils

object AddSaltToJPPasswordsSetSalt : (XdPasswordUserDetails) -> Unit by {
    /**
     * Each record gets its own random 42-character alphanumeric salt.
     */
    it.salt = RandomStringUtils.randomAlphanumeric(42)
}
