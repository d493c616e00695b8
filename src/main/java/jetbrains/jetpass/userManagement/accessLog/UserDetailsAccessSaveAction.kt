/*
 * Deferred write that records a login's access time, address and user agent on the user details
 * entity and gives the owning user the same time.
 */
package jetbrains.jetpass.userManagement.accessLog

import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails

import org.joda.time.DateTime

class UserDetailsAccessSaveAction(userDetails: XdBaseUserDetails, private val loginContext: LoginContext) : AccessSaveAction<XdBaseUserDetails>(userDetails) {
    override fun saveAccess() {
        // Read from loginContext at flush time and converted once, so the details and the user get
        // the identical time.
        val accessTime = DateTime(loginContext.getAccessTime())
        xd.lastAccessTime = accessTime
        xd.lastAccessAddress = loginContext.getAddress()
        xd.lastAccessUserAgent = loginContext.getUserAgent()

        xd.user.lastAccessTime = accessTime
    }
}
