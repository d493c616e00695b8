/*
 * Attaches each user group that has no parent to the root user group, logging how many orphans
 * exist before the update.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import mu.KLogging

class SetParentUserGroupToOrphants: MigrationImpl() {
    companion object : KLogging()

    override fun apply() {
        val allUsersGroups = XdRoots.rootUserGroup
        logger.info("Total orphan group(s) number: ${XdUserGroup.query(XdUserGroup::parentGroup.eq(null)).size()}")
        /**
         * The query is passed as a lambda so doUnit can run it itself; a group drops out of the
         * query once its parent is set.
         */
        doUnit("Set parent group of %d orphan group(s)",
                {XdUserGroup.query(XdUserGroup::parentGroup.eq(null))},
                {it.parentGroup = allUsersGroups}
        )
    }
}
