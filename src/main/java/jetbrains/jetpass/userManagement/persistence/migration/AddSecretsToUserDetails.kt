/*
 * Selects user details with a null secret and hands them to doUnit with an action that calls
 * resetSecret on each.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

/**
 * Gives every user details without a secret a new one.
 */
class AddSecretsToUserDetails : MigrationImpl() {
    override fun apply() {
        doUnit("Added secret to %d user details in %dms", AddSecretsToUserDetailsQuery, AddSecretsToUserDetailsResetSecret)
    }
}

object AddSecretsToUserDetailsQuery : () -> XdQuery<XdBaseUserDetails> by {
    XdBaseUserDetails.query(XdBaseUserDetails::secret eq null)
}

/**
 * The query runs on the base type, so every XdBaseUserDetails subtype is covered.
 */
object AddSecretsToUserDetailsResetSecret : (XdBaseUserDetails) -> Unit by { it.resetSecret() }
