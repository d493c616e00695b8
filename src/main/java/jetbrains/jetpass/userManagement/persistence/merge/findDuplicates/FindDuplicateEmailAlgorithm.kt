/*
 * Base for duplicate finders that take email contacts from a set of users and file each contact's
 * user in a cluster under a key taken from that contact. Subclasses supply the contact query, the
 * key and the cluster. findDuplicates and getTotal both run getEmails, so the progress index is
 * measured against the count of that same query.
 */
package jetbrains.jetpass.userManagement.persistence.merge.findDuplicates

import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filterIsInstance
import kotlinx.dnq.query.size

abstract class FindDuplicateEmailAlgorithm : FindUserDuplicatesAlgorithm {

    override fun findDuplicates(
        clusters: MutableMap<String, UserDuplicateCluster>,
        amongUsers: XdQuery<XdUser>,
        setLocalProgress: (Int) -> Unit
    ) {
        // The cluster is looked up once before the loop, so every contact from this run is added
        // to the same set of groups.
        val cluster = getUserDuplicateCluster(clusters)
        getEmails(amongUsers)
            .filterIsInstance(XdEmailContact)
            .asSequence()
            .forEachIndexed { index, email ->
                cluster.addValue(getKey(email), email.user)
                setLocalProgress(index)
            }
    }

    protected abstract fun getUserDuplicateCluster(clusters: MutableMap<String, UserDuplicateCluster>): UserDuplicateCluster
    protected abstract fun getKey(contact: XdEmailContact): String
    protected abstract fun getEmails(amongUsers: XdQuery<XdUser>): XdQuery<XdEmailContact>


    override fun getTotal(amongUsers: XdQuery<XdUser>): Int {
        return getEmails(amongUsers).size()
    }

}
