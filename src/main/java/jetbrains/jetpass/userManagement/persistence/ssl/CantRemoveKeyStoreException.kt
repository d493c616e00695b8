/*
 * Builds the exception thrown when an SSL key store cannot be removed because other entities still
 * link to it. It carries the key store's entity, its name and each violation's description, plus a
 * readable message that joins every description item into one English list.
 */
package jetbrains.jetpass.userManagement.persistence.ssl

import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation
import jetbrains.exodus.database.exceptions.CantRemoveEntityException
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore

class CantRemoveKeyStoreException(val keyStore: XdKeyStore, linkViolations: List<IncomingLinkViolation>) :
        CantRemoveEntityException(keyStore.entity, buildDisplayMessage(keyStore, linkViolations), keyStore.name,
                linkViolations.map { it.description }.toList())

private fun buildDisplayMessage(keyStore: XdKeyStore, linkViolations: List<IncomingLinkViolation>): String {
    return buildString {
        append("Cannot remove SSL key store \"${keyStore.name}\" because it is used by ")
        val links = linkViolations.asSequence().flatMap { it.description.asSequence() }.toList()
        links.forEachIndexed { i, link ->
            if (i > 0) append(when {
                i < links.lastIndex -> ", "
                links.size == 2 -> " and "
                else -> ", and "
            })
            append(link)
        }
    }
}
