/*
 * Deferred write that sets a refresh token's last access time to the timestamp given at
 * construction, not the time of the flush.
 */
package jetbrains.jetpass.userManagement.accessLog

import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdRefreshToken

import org.joda.time.DateTime

class RefreshTokenAccessSaveAction(refreshToken: XdRefreshToken, private val timestamp: DateTime) : AccessSaveAction<XdRefreshToken>(refreshToken) {
    override fun saveAccess() {
        xd.lastAccessTime = timestamp
    }
}
