/*
 * Strips from each service every redirect URI that isURI rejects, warning once per dropped value.
 * The filtered list is written back only for services that had at least one invalid entry.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.core.net.isURI
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.asSequence
import mu.KLogging

class RemoveInvalidRedirectURIs : MigrationImpl() {
    companion object : KLogging()

    override fun apply() {
        XdService.all().asSequence().forEach {
            var hasInvalid = false
            val validRedirectURIs = it.redirectURIs.filter { uri ->
                isURI(uri).also { valid ->
                    if (!valid) {
                        hasInvalid = true
                        logger.warn { "Removing invalid redirect URI \'$uri\' in service \'${it.name}\'" }
                    }
                }
            }
            // Services whose URIs all pass keep their original list, so only changed services are
            // written.
            if (hasInvalid) {
                it.redirectURIs = validRedirectURIs
            }
        }
    }
}
