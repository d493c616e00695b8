package jetbrains.jetpass.userManagement.persistence.merge.user

import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

@Component
class UserMergeProjectHandler : UserMergeHandler {

    override fun merge(removedUser: XdUser, stayingUser: XdUser) {
        // Only projects owned by removedUser change owner. Projects stayingUser already owns are
        // left untouched. The list is taken first because each change moves the project out of the query.
        XdProject.filter { it.owner eq removedUser }.toList().forEach {
            it.owner = stayingUser
        }
    }
}
