package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails

/**
 * The secret is produced by resetSecret, not set to a value here.
 */
object AddSecretsToUserDetailsResetSecret : (XdBaseUserDetails) -> Unit by { it.resetSecret() }
