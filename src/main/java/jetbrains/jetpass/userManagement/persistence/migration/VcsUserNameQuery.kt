package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.exodus.query.LinkEqual
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getDBName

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
