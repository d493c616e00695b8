/*
 * Handles each protected team role key that has no XdRole record by resetting the default roles
 * with that key. The default owned by the root service is reset first, then the defaults of all
 * other services.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.reset
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.iterator
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.none
import kotlinx.dnq.query.query
import mu.KLogging

/**
 * Restores default team roles.
 */
class RestoreDefaultTeamRoles : MigrationImpl() {
    companion object : KLogging()

    override fun apply() {
        /**
         * Keys that already have a role are filtered out, so running this again does nothing for
         * them.
         */
        XdRole.PROTECTED_TEAM_ROLE_KEYS
            .filter { key -> XdRole.query(XdRole::key eq key).none() }
            .forEach { key ->
                val rootService = XdRoots.rootService
                val rootDefaultRole =
                    XdDefaultRole.all().firstOrNull(
                        (XdDefaultRole::key eq key) and (XdDefaultRole::service eq rootService)
                    )
                // A missing root default is only logged, and the loop below still resets the other
                // services' defaults for this key.
                if (rootDefaultRole == null) {
                    logger.error("There is no default Hub role with key $key")
                } else {
                    rootDefaultRole.reset()
                }

                // The ne condition excludes the root service, whose default was handled above.
                for (defaultRole in XdDefaultRole
                    .query((XdDefaultRole::key eq key) and (XdDefaultRole::service ne rootService))) {
                    defaultRole.reset()
                }
            }

    }
}
