/*
 * Runs every RoleMergeHandler that Spring injects, such as the permission and assignment handlers,
 * in list order for one removed and staying role pair.
 */
package jetbrains.jetpass.userManagement.persistence.merge.role

import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component(value = "roleMergeHandlers")
class RoleMergeHandlers {

    @Autowired
    var handlers: List<RoleMergeHandler> = emptyList()

    fun merge(removed: XdRole, staying: XdRole) {
        handlers.forEach { it.merge(removed, staying) }
    }

}
