package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails

/**
 * Nulls the salt, so the entity leaves SaltQuery's result.
 */
object ClearSalt : (XdPasswordUserDetails) -> Unit {
    override fun invoke(userDetails: XdPasswordUserDetails) {
        userDetails.salt = null
    }
}
