/*
 * Groups users of one auth module by the user name on their email contact, in the shared name
 * cluster, and takes part at SOMETHING reliability or higher.
 */
package jetbrains.jetpass.userManagement.persistence.merge.findDuplicates

import jetbrains.jetpass.dao.duplicate.user.Reliability
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

class FindDuplicateAuthSettingEmailUsernameAlgorithm(
    xdAuthModule: XdAuthModule
) : FindDuplicateAuthSettingAlgorithm(xdAuthModule) {
    override fun getUserDuplicateCluster(clusters: MutableMap<String, UserDuplicateCluster>): UserDuplicateCluster {
        return NameUserCluster.getLazy(clusters)
    }

    override fun getKey(contact: XdEmailContact): String {
        // A contact with no userName is filed under its email address instead, so it still lands
        // in the name cluster rather than being dropped.
        return contact.userName ?: contact.email
    }

    override fun supports(reliability: Reliability): Boolean {
        return reliability >= Reliability.SOMETHING
    }

}
