/*
 * Groups users of one auth module by the email address of their contacts, in the shared email
 * cluster, and takes part only at NAME_EMAIL reliability or higher.
 */
package jetbrains.jetpass.userManagement.persistence.merge.findDuplicates

import jetbrains.jetpass.dao.duplicate.user.Reliability
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

class FindDuplicateAuthSettingEmailAlgorithm(
    xdAuthModule: XdAuthModule
) : FindDuplicateAuthSettingAlgorithm(xdAuthModule) {
    override fun getUserDuplicateCluster(clusters: MutableMap<String, UserDuplicateCluster>): UserDuplicateCluster {
        // getOrPut hands back any email cluster already in the map, so every email-keyed algorithm
        // run on the same map fills one set of groups.
        return EmailUserCluster.getLazy(clusters)
    }

    override fun getKey(contact: XdEmailContact): String {
        return contact.email
    }

    override fun supports(reliability: Reliability): Boolean {
        return reliability >= Reliability.NAME_EMAIL
    }

}
