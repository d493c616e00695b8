/*
 * Fills in missing creation and last access times on refresh tokens that lack either one, while
 * keeping any value already set.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdRefreshToken
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query
import kotlinx.dnq.util.isDefined
import org.joda.time.DateTime

class SetRefreshTokenCreateAndLastAccessTime : MigrationImpl() {
    override fun apply() {
        // Read once, so every token fixed in this run gets the same creation timestamp.
        val now = DateTime.now()
        doUnit("Set creation and last access time for %d refresh token(s)",
                { XdRefreshToken.query(XdRefreshToken::lastAccessTime.eq(null) or XdRefreshToken::creationTime.eq(null)) },
                {
                    if (!it.isDefined(XdRefreshToken::creationTime))
                        it.creationTime = now
                    // Runs after the creation time is filled, so a token lacking both ends up with
                    // both times equal to now.
                    if (!it.isDefined(XdRefreshToken::lastAccessTime))
                        it.lastAccessTime = it.creationTime
                }
        )
    }
}
