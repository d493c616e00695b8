/*
 * Moves the service named by JETPASS_DEFAULT_SERVICE_NAME onto the root service held by XdRoots,
 * unless that service already is an XdRootService. Its scalar fields, credentials and linked
 * permissions, resources and default roles are copied onto the root, then the old service is
 * deleted.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdRootService
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import mu.KLogging

class MoveRootServiceToSpecialRootService : MigrationImpl() {

    companion object : KLogging() {
        val JETPASS_DEFAULT_SERVICE_NAME = "JetPass"
    }

    override fun apply() {
        // Only the first service with this name is used; when none exists the migration returns
        // without changes.
        val oldRootService = XdService.query(XdService::name eq JETPASS_DEFAULT_SERVICE_NAME).firstOrNull() ?: return
        if (oldRootService !is XdRootService) {
            logger.info("Moving old service to new one")
            val currentRoot = XdRoots.rootService

            currentRoot.name = oldRootService.name
            currentRoot.applicationName = oldRootService.applicationName
            currentRoot.version = oldRootService.version
            currentRoot.vendor = oldRootService.vendor
            currentRoot.redirectUri = oldRootService.redirectUri
            currentRoot.homeUrl = oldRootService.homeUrl
            currentRoot.trusted = oldRootService.trusted
            currentRoot.secretHash = oldRootService.secretHash
            currentRoot.secretSalt = oldRootService.secretSalt

            // Each link is cleared before adding, so the root ends with exactly the old service's
            // members rather than a union with its own.
            currentRoot.permissions.clear()
            currentRoot.permissions.addAll(oldRootService.permissions)
            currentRoot.resources.clear()
            currentRoot.resources.addAll(oldRootService.resources)
            currentRoot.defaultRoles.clear()
            currentRoot.defaultRoles.addAll(oldRootService.defaultRoles)

            // Deletion comes last, after every field and link has been read from the old service.
            oldRootService.delete()
        }
    }
}
