package jetbrains.jetpass.userManagement.persistence.merge.user

import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import org.springframework.stereotype.Component

@Component
class UserMergeProjectHandler : UserMergeHandler {

    override fun merge(removedUser: XdUser, stayingUser: XdUser) {
        // Only projects owned by removedUser change owner. Projects stayingUser already owns are
        // left untouched.
        XdProject.filter { it.owner eq removedUser }.asSequence().forEach {
            it.owner = stayingUser
        }
    }
}
