/*
 * Stores the outcome of a login as an entity under an owning user, holding child authentication
 * attempts, a login context, optional hashed credentials and derived found-user records. The
 * companion's new assigns a UUID and sets the attempts and links in one step. calculateFoundUsers
 * rebuilds foundUsers by grouping attempts by their resolved user. getNoUserAttempts returns the
 * attempts that resolved to no user.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.login

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.xdChild0_1
import kotlinx.dnq.xdChild1
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.asSequence

class XdAuthResults(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdAuthResults>("JPAuthResults") {
        fun new(
                owner: XdUser,
                targetUser: XdUser,
                attempts: Iterable<XdAuthAttempt>,
                loginContext: XdLoginContext
        ): XdAuthResults {
            return XdAuthResults.new {
                initUUID()
                this.attempts.addAll(attempts)
                this.loginContext = loginContext
                this.owner = owner
                this.targetUser = targetUser
            }
        }
    }

    var owner: XdUser by xdParent(XdUser::tryAuthResults)

    /**
     * Deleting the target user cascades and deletes these results as well.
     */
    var targetUser by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)

    val attempts by xdChildren0_N(XdAuthAttempt::result)

    val foundUsers by xdChildren0_N(XdAuthFoundUser::authResults)

    var loginContext by xdChild1(XdLoginContext::authResults)

    var coreCredentials by xdChild0_1(XdHashedCoreCredentials::authResults)

    fun calculateFoundUsers(): XdQuery<XdAuthFoundUser> {
        // Both the association and the child set are cleared, so a repeated call replaces the
        // earlier found-user records instead of appending to them.
        AggregationAssociationSemantics.clearOneToMany(entity, XdAuthResults::foundUsers.name)
        foundUsers.clear()

        val attemptsByUser = HashMap<XdUser, MutableList<XdAuthAttempt>>()
        for (attempt in attempts.asSequence()) {
            // Attempts with no resolved user are skipped here and are returned by
            // getNoUserAttempts instead.
            val user = attempt.resolvedUser

            if (user != null) {
                attemptsByUser.getOrPut(user) { mutableListOf() }.add(attempt)
            }
        }

        attemptsByUser.forEach { (user, userAttempts) ->
            val currentUserAttemptedThisCredentials = (user.uuid == owner.uuid)
            foundUsers.add(XdAuthFoundUser.new(user, userAttempts, currentUserAttemptedThisCredentials))
        }

        return foundUsers
    }

    fun getNoUserAttempts(): Iterable<XdAuthAttempt> {
        return attempts.asSequence().filter { it.resolvedUser == null }.asIterable()
    }
}
