/*
 * Groups every given user by visible name in the shared name cluster, with no filter by auth
 * module. The Spring component makes it one of the plugins the manager receives.
 */
package jetbrains.jetpass.userManagement.persistence.merge.findDuplicates

import jetbrains.jetpass.dao.duplicate.user.Reliability
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.size

import org.springframework.stereotype.Component

@Component
class FindDuplicateVisibleNamePlugin : FindUserDuplicatesPlugin {

    override fun findDuplicates(clusters: MutableMap<String, UserDuplicateCluster>, amongUsers: XdQuery<XdUser>, setLocalProgress: (Int) -> Unit) {
        val nameCluster = NameUserCluster.getLazy(clusters)
        // The index is zero-based, and getTotal counts all users, so the last progress value is
        // total minus one.
        for ((index, user) in amongUsers.asSequence().withIndex()) {
            nameCluster.addValue(user.visibleName, user)
            setLocalProgress(index)
        }
    }

    override fun getTotal(amongUsers: XdQuery<XdUser>): Int {
        return amongUsers.size()
    }

    override fun supports(reliability: Reliability): Boolean {
        return reliability >= Reliability.SOMETHING
    }
}
