package jetbrains.jetpass.userManagement.persistence.merge.role

import jetbrains.jetpass.userManagement.persistence.dnq.XdRole

/**
 * Each implementation moves one kind of data from removedRole onto stayingRole.
 */
interface RoleMergeHandler {
    /**
     * The source comes first and the target second; swapping them moves the data the other way.
     */
    fun merge(removedRole: XdRole, stayingRole: XdRole)
}
