/*
 * Hands the removed user's OAuth data to the staying user. Approved scopes of both users are
 * pooled so that each client and scope set keeps one grant, the one expiring last. Refresh and
 * permanent tokens are reassigned unchanged.
 */
package jetbrains.jetpass.userManagement.persistence.merge.user

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdApprovedScope
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdPermanentToken
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdRefreshToken
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

@Component
class UserMergeOAuth2Handler : UserMergeHandler {
    override fun merge(removedUser: XdUser, stayingUser: XdUser) {
        mergeApprovedScopes(removedUser, stayingUser)
        mergeRefreshTokens(removedUser, stayingUser)
        mergePermanentTokens(removedUser, stayingUser)
    }

    private fun mergeApprovedScopes(removedUser: XdUser, stayingUser: XdUser) {
        // The query covers both users, so duplicates between the two users are found as well.
        val resultingScopes = XdApprovedScope.filter {
            (it.user eq removedUser) or (it.user eq stayingUser)
        }
        // Duplicates per client and scope set keep only the one expiring last
        val scopeGroups = resultingScopes.asSequence().groupBy { it.client.uuid + it.scopeConvolution }
        // If there are fewer groups than scopes, some key has duplicates. For example, 3 scopes
        // where two share client A and the same convolution give 2 groups, so the pair's
        // earlier-expiring scope is removed.
        val (scopesToStay, scopesToRemove) = if (scopeGroups.size < resultingScopes.size()) {
            val stay = scopeGroups.values.map { group ->
                group.sortedByDescending { it.expiresOn }.first()
            }
            // Subtracting the kept scopes leaves every other member of each group for deletion.
            stay.asSequence() to (resultingScopes.asSequence() - stay)
        } else {
            resultingScopes.asSequence() to emptySequence<XdApprovedScope>()
        }
        // The toList call evaluates the lazy sequence before any delete runs.
        scopesToRemove.toList().forEach { it.delete() }
        // This sets the user on the kept scopes of both users; those already on stayingUser are
        // simply assigned again.
        scopesToStay.forEach { it.user = stayingUser }
    }

    private fun mergeRefreshTokens(removedUser: XdUser, stayingUser: XdUser) {
        // Tokens are not deduplicated; each one just changes its user.
        XdRefreshToken.query(XdRefreshToken::user eq removedUser).toList()
            .forEach { it.user = stayingUser }
    }

    private fun mergePermanentTokens(removedUser: XdUser, stayingUser: XdUser) {
        XdPermanentToken.query(XdPermanentToken::user eq removedUser).toList()
            .forEach { it.user = stayingUser }
    }
}
