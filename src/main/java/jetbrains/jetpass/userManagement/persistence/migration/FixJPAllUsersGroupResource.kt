/*
 * Migration that, when more than one resource carries the root user-group key, gives each such
 * resource the name of the user group that references it, as both its key and its name. Only the
 * first group found for a resource is used. Resources with no group, or whose key already equals
 * that group's name, are left unchanged.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdAllUsersGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.iterator
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import mu.KLogging

class FixJPAllUsersGroupResource : MigrationImpl() {

    companion object : KLogging()

    override fun apply() {

        // When several resources carry the root user-group key, realign each one with its owning group's name
        val resources = XdResource
                .query(XdResource::key eq XdAllUsersGroup.ROOT_USER_GROUP_NAME)
        /**
         * A single match is left alone; with two or more, a resource whose group name equals the
         * root key is skipped by the check below and keeps it.
         */
        if (resources.size() > 1) {
            for (res in resources) {
                val uGroup = XdUserGroup.query(XdUserGroup::resource eq res).firstOrNull()
                if (uGroup != null && uGroup.name != res.key) {
                    logger.info("Found user-group which resource key doesn't match.")
                    logger.info("User-group name: ${uGroup.name}, resource name: ${res.name}")

                    res.key = uGroup.name
                    res.name = uGroup.name
                }
            }
        }
    }
}
