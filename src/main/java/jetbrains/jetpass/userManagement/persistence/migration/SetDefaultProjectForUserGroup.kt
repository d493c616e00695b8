/*
 * Gives each group whose resource link is empty a resource made by
 * XdBaseUserGroup.createResourceForGroup. The query and the creator are plain function values
 * passed to doUnit.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

/**
 * Creates a resource for every group (of any kind) that has none.
 */
class SetDefaultProjectForUserGroup : MigrationImpl() {
    override fun apply() {
        doUnit("Created resource of %d group(s) in %dms", BaseGroupsWithoutResource, BaseGroupResourceCreator)
    }
}

internal val BaseGroupsWithoutResource: () -> XdQuery<XdBaseUserGroup> = {
    XdBaseUserGroup.query(XdBaseUserGroup::resource eq null)
}

/**
 * A group that has been given a resource no longer matches the query.
 */
internal val BaseGroupResourceCreator: (XdBaseUserGroup) -> Unit = {
    it.resource = XdBaseUserGroup.createResourceForGroup(it)
}
