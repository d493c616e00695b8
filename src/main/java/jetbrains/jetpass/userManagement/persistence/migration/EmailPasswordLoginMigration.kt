/*
 * Plugs email user details into LoginMigration, taking the login from the email's userName, or
 * null when there is no email.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailUserDetails

class EmailPasswordLoginMigration : LoginMigration<XdEmailUserDetails>(XdEmailUserDetails) {

    override fun getLogin(details: XdEmailUserDetails): String? {
        return details.email?.userName
    }
}
