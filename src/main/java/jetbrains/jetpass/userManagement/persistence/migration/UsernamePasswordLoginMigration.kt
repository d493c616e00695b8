/*
 * Gives LoginMigration the login of username/password details as the username-or-email value that
 * EmailUtils derives from the stored login.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.pojo.api.authority.profile.EmailUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails

class UsernamePasswordLoginMigration : LoginMigration<XdLoginUserDetails>(XdLoginUserDetails) {

    override fun getLogin(details: XdLoginUserDetails): String = EmailUtils.getUsernameOrEmail(details.login)
}
