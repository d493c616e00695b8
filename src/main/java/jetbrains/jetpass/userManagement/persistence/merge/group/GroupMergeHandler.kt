package jetbrains.jetpass.userManagement.persistence.merge.group

import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup

/**
 * Each implementation moves one kind of data from removed onto staying.
 */
interface GroupMergeHandler {
    /**
     * The source comes first and the target second; swapping them moves the data the other way.
     */
    fun merge(removed: XdUserGroup, staying: XdUserGroup)
}
