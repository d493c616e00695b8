/*
 * Migration check that throws when any user details record has no authSetting, naming each
 * affected user so the migration stops.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query

class CheckAllUserDetailsAssociated : MigrationImpl() {

    override fun apply() {
        val notAssociated = XdBaseUserDetails.query(XdBaseUserDetails::authSetting eq null)
        if (notAssociated.isNotEmpty) {
            // The message joins every unlinked record's user visibleName with joinToString's
            // default comma separator.
            throw RuntimeException("Found not associated user details for accounts: [${notAssociated.asSequence().joinToString { it.user.visibleName }}]")
        }
    }
}
