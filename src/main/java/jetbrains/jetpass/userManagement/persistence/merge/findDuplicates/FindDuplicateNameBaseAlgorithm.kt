/*
 * Puts the login names of user details that belong to one auth module into the shared name
 * cluster, so users with matching logins end up grouped. getUserDetails builds the query: details
 * of the given users that are of the configured entity type and point at this auth module.
 * getTotal counts that same query, and findDuplicates walks it and reports each index as progress.
 * Name-based algorithms share the name cluster through the clusters map, so their results land in
 * one place.
 */
package jetbrains.jetpass.userManagement.persistence.merge.findDuplicates

import jetbrains.jetpass.dao.duplicate.user.Reliability
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size

class FindDuplicateNameBaseAlgorithm<XD: XdBaseUserDetails>(private val authModule: XdAuthModule,
                                                            private val entityType: XdEntityType<XD>,
                                                            private val getLogin: (XD) -> String) : FindUserDuplicatesAlgorithm {

    override fun findDuplicates(clusters: MutableMap<String, UserDuplicateCluster>, amongUsers: XdQuery<XdUser>, setLocalProgress: (Int) -> Unit) {
        val nameCluster = NameUserCluster.getLazy(clusters)
        for ((index, userDetails) in getUserDetails(amongUsers).asSequence().withIndex()) {
            // The intersect with entityType.all() means every row is of type XD, even though the
            // query is typed as base details.
            @Suppress("UNCHECKED_CAST")
            nameCluster.addValue(getLogin(userDetails as XD), userDetails.user)
            // The index is zero-based, so with 5 details the progress runs from 0 to 4, one below
            // getTotal.
            setLocalProgress(index)
        }
    }

    /**
     * Matching by login is allowed at every reliability level from SOMETHING upward.
     */
    override fun supports(reliability: Reliability): Boolean {
        return reliability >= Reliability.SOMETHING
    }

    // Details of the given users that belong to this auth module
    fun getUserDetails(amongUsers: XdQuery<XdUser>): XdQuery<XdBaseUserDetails> =
            entityType.all().intersect(amongUsers.flatMapDistinct(XdUser::details)).query(XdBaseUserDetails::authSetting eq authModule)

    /**
     * This counts the same query that findDuplicates walks, so the total matches the number of
     * progress steps.
     */
    override fun getTotal(amongUsers: XdQuery<XdUser>): Int {
        return getUserDetails(amongUsers).size()
    }
}
