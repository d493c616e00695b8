package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.exodus.query.LinkEqual
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getDBName
import jetbrains.jetpass.userManagement.persistence.dnq.XdVCSUserName

/**
 * Gives every user without VCS user names their login, and their profile email if any.
 */
class DefineVCSUserNames : MigrationImpl() {
    override fun apply() {
        // The format takes the user count, then the elapsed milliseconds.
        doUnit("Defined VCS user names of %d user(s) in %dms", VcsUserNameQuery, VcsUserNameDefiner)
    }
}

/**
 * Users that have no VCS user names.
 */
object VcsUserNameQuery : () -> XdQuery<XdUser> {
    override fun invoke(): XdQuery<XdUser> {
        // LinkEqual with null matches users with no vcsUserNames link; getDBName supplies the
        // stored link name.
        return XdUser.query(LinkEqual(XdUser::vcsUserNames.getDBName(XdUser), null))
    }
}

object VcsUserNameDefiner : (XdUser) -> Unit {
    override fun invoke(user: XdUser) {
        // When the login and the profile email are the same text, both calls ask for the same
        // name.
        XdVCSUserName.findOrCreate(user, user.login)
        // The login is always added; the email only when the profile has one.
        user.profile.email?.let { e -> XdVCSUserName.findOrCreate(user, e.email) }
    }
}
