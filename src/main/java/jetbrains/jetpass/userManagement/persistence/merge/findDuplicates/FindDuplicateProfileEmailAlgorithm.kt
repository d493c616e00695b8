/*
 * Gives the parent email algorithm what it needs to find duplicates by profile email: the emails
 * of the given users, the shared email cluster and the raw address as key. It takes part only at
 * NAME_EMAIL reliability and above.
 */
package jetbrains.jetpass.userManagement.persistence.merge.findDuplicates

import jetbrains.jetpass.dao.duplicate.user.Reliability
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.mapDistinct

class FindDuplicateProfileEmailAlgorithm : FindDuplicateEmailAlgorithm() {

    override fun getEmails(amongUsers: XdQuery<XdUser>): XdQuery<XdEmailContact> {
        // Both mapDistinct steps remove repeats, so an email contact shared by several profiles is
        // handed on once.
        return amongUsers.mapDistinct(XdUser::profile).mapDistinct(XdProfile::email)
    }

    override fun getUserDuplicateCluster(clusters: MutableMap<String, UserDuplicateCluster>): UserDuplicateCluster {
        return EmailUserCluster.getLazy(clusters)
    }

    override fun getKey(contact: XdEmailContact): String {
        // The address goes to the cluster as it is, with no change here.
        return contact.email
    }

    override fun supports(reliability: Reliability): Boolean {
        return reliability >= Reliability.NAME_EMAIL
    }
}
