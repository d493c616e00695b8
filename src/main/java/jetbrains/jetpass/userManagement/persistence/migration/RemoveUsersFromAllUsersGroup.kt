/*
 * Empties the explicit user list of the all-users group one pack at a time. UserPackRemover
 * removes one pack per call and returns how many users it removed.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdAllUsersGroup
import kotlinx.dnq.query.removeAll
import kotlinx.dnq.query.take
import kotlinx.dnq.query.toList
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots

/**
 * Removes every user from the explicit member list of the all-users group.
 */
class RemoveUsersFromAllUsersGroup : MigrationImpl() {
    override fun apply() {
        RefactoringUtil.doUnit("Removed %d user(s) from the all-users group", UserPackRemover(XdRoots.rootUserGroup))
    }
}

internal class UserPackRemover(private val rootUserGroup: XdAllUsersGroup) : (Int, Int) -> Int {
    override fun invoke(index: Int, packSize: Int): Int {
        // The pack is copied to a list first, so removeAll gets a fixed set rather than a query
        // over the links it is changing.
        val users = rootUserGroup.users.take(packSize).toList()
        rootUserGroup.users.removeAll(users)
        return users.size
    }
}
