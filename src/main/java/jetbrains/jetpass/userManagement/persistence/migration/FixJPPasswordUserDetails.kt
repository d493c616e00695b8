/*
 * Migration that deletes duplicate email user details, keeping the first entry that
 * findUserDetails returns for each shared email. After each batch of deletions the outer loop
 * rescans all details from the start. It stops only when a full pass finds no email held by more
 * than one entry.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailUserDetails
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.drop
import kotlinx.dnq.query.iterator
import kotlinx.dnq.query.size
import mu.KLogging

class FixJPPasswordUserDetails : MigrationImpl() {

    companion object : KLogging()

    override fun apply() {

        while (true) {
            var clean = true

            for (details in XdEmailUserDetails.all()) {
                // Details with no email object or no address are skipped, not treated as
                // duplicates.
                val email = details.email?.email ?: continue

                val duplicatedUserDetails = XdEmailUserDetails.findUserDetails(email)
                if (duplicatedUserDetails.size() <= 1) continue

                logger.warn("Duplicated email [$email] in details for users: [${duplicatedUserDetails.asSequence().joinToString { it.user.visibleName }}]")

                // drop(1) keeps the first match, so three details sharing one email lose two of
                // them.
                duplicatedUserDetails.drop(1).asSequence().forEach {
                    logger.warn("Deleting [${it.user.visibleName}] details")
                    it.delete()
                }

                // Flush and restart the scan, since the query results changed after deletion
                clean = false
                DnqUtils.getCurrentTransientSession().flush()
                break
            }

            if (clean) break
        }
    }
}
