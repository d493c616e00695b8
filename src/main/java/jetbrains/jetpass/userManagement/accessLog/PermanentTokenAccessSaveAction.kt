/*
 * Deferred write that sets a permanent token's last access time to the timestamp given at
 * construction, not the time of the flush.
 */
package jetbrains.jetpass.userManagement.accessLog

import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdPermanentToken

import org.joda.time.DateTime

class PermanentTokenAccessSaveAction(permanentToken: XdPermanentToken, private val timestamp: DateTime) : AccessSaveAction<XdPermanentToken>(permanentToken) {
    override fun saveAccess() {
        xd.lastAccessTime = timestamp
    }
}
