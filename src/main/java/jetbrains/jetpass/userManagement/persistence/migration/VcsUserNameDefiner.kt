package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdVCSUserName

object VcsUserNameDefiner : (XdUser) -> Unit {
    override fun invoke(user: XdUser) {
        XdVCSUserName.findOrCreate(user, user.login)
        // The login is always added; the email only when the profile has one.
        user.profile.email?.let { e -> XdVCSUserName.findOrCreate(user, e.email) }
    }
}
