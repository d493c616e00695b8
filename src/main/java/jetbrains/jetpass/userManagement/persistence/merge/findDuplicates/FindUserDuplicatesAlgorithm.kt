package jetbrains.jetpass.userManagement.persistence.merge.findDuplicates

import jetbrains.jetpass.dao.duplicate.user.Reliability
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import kotlinx.dnq.query.XdQuery

/**
 * One way of finding users that may be the same person.
 */
interface FindUserDuplicatesAlgorithm {
    /**
     * Adds the users of amongUsers to the clusters they match, creating clusters as needed, and
     * reports the zero-based index of each item handled, out of getTotal(amongUsers).
     */
    fun findDuplicates(clusters: MutableMap<String, UserDuplicateCluster>, amongUsers: XdQuery<XdUser>, setLocalProgress: (Int) -> Unit)

    /**
     * The number of items findDuplicates goes through for amongUsers.
     */
    fun getTotal(amongUsers: XdQuery<XdUser>): Int

    /**
     * Whether the matches this algorithm finds are at least as reliable as reliability.
     */
    fun supports(reliability: Reliability): Boolean
}
