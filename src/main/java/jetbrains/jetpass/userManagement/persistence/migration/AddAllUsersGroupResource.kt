/*
 * Selects all-users groups whose resource link is empty and hands them to doUnit with an action
 * that builds the missing resource; the message has slots for a count and a time in milliseconds.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdAllUsersGroup
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup

/**
 * Creates a resource for every all-users group that has none.
 */
class AddAllUsersGroupResource : MigrationImpl() {
    override fun apply() {
        doUnit("Created resource of %d all-users group(s) in %dms", AllUsersGroupsWithoutResource, AllUsersGroupResourceCreator)
    }
}

/**
 * Matching on a null resource means groups that already have one are never touched, and a repeated
 * run finds nothing.
 */
internal object AllUsersGroupsWithoutResource : () -> XdQuery<XdAllUsersGroup> by {
    XdAllUsersGroup.query(XdAllUsersGroup::resource eq null)
}

internal object AllUsersGroupResourceCreator : (XdAllUsersGroup) -> Unit by {
    it.resource = XdBaseUserGroup.createResourceForGroup(it)
}
