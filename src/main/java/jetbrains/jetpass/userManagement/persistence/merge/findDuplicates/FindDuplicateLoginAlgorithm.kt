/*
 * Files every user in the shared name cluster under their login after LoginUtils.cutLoginCounter,
 * and reports each zero-based index as progress. getTotal counts the same users, so that progress
 * is measured against it.
 */
package jetbrains.jetpass.userManagement.persistence.merge.findDuplicates

import jetbrains.jetpass.dao.duplicate.user.Reliability
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.size

class FindDuplicateLoginAlgorithm : FindUserDuplicatesAlgorithm {
    override fun findDuplicates(
        clusters: MutableMap<String, UserDuplicateCluster>,
        amongUsers: XdQuery<XdUser>,
        setLocalProgress: (Int) -> Unit
    ) {
        val nameCluster = NameUserCluster.getLazy(clusters)

        amongUsers.asSequence().forEachIndexed { index, user ->
            nameCluster.addValue(LoginUtils.cutLoginCounter(user.login), user)
            setLocalProgress(index)
        }
    }

    override fun getTotal(amongUsers: XdQuery<XdUser>): Int {
        return amongUsers.size()
    }

    /**
     * Uses the same reliability bar as the username-or-email variant, so both feed the name
     * cluster together.
     */
    override fun supports(reliability: Reliability): Boolean {
        return (reliability >= Reliability.SOMETHING)
    }

}
