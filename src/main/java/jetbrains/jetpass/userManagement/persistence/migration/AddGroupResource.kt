/*
 * Selects user groups whose resource is null and hands them to doUnit with an action that creates
 * one through XdBaseUserGroup.createResourceForGroup.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup

/**
 * Creates a resource for every user group that has none.
 */
class AddGroupResource : MigrationImpl() {
    override fun apply() {
        doUnit("Created resource of %d group(s) in %dms", GroupsWithoutResource, GroupResourceCreator)
    }
}

internal object GroupsWithoutResource : () -> XdQuery<XdUserGroup> by {
    XdUserGroup.query(XdUserGroup::resource eq null)
}

/**
 * Storing the new resource on the group takes it out of what GroupsWithoutResource matches.
 */
internal object GroupResourceCreator : (XdUserGroup) -> Unit by {
    it.resource = XdBaseUserGroup.createResourceForGroup(it)
}
