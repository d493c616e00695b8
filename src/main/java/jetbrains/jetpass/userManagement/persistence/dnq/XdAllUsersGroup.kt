/*
 * Models the single root group whose membership is implicit: transitiveUsers returns every user,
 * so adding users or subgroups and setting a parent do nothing, while removing a user throws. The
 * companion builds the group through xdSingleton with the root name and touches it in
 * initEntityType. Deletion is refused while this is the last group of its type. merge folds other
 * root groups into this one.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.throwIndestructible
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.isEmpty

/**
 *  ROOT User Group on Jetpass.
 */
class XdAllUsersGroup(entity: Entity) : XdBaseUserGroup(entity) {

    companion object : XdUUIDObjectNaturalEntityType<XdAllUsersGroup>("JPAllUsersGroup") {
        val ROOT_USER_GROUP_NAME = "All Users"
        val instance by xdSingleton { init(ROOT_USER_GROUP_NAME) }

        // Creates the singleton group when the entity type is initialized
        override fun initEntityType() {
            instance
        }
    }

    override val parentGroup: XdBaseUserGroup?
        get() = null

    override fun destructor() {
        // The destructor proceeds only if another group of this type exists, such as a duplicate
        // being merged away; deleting the last one throws instead.
        if (XdAllUsersGroup.all().exclude(this@XdAllUsersGroup).isEmpty()) {
            throwIndestructible(ROOT_USER_GROUP_NAME)
        }
        super.destructor()
    }

    fun merge(others: Iterable<XdAllUsersGroup>, name: String?, description: String?, project: XdProject?) {
        // With no others, it returns before name, description or project can change.
        if (others.none()) return
        // Each other group is deleted with the MERGE action, targeting this group.
        others.forEach { it.delete(this@XdAllUsersGroup, XdMergeAction.MERGE) }
        // A null or empty name keeps the current name; description works the same way.
        if (name != null && name.isNotEmpty()) this.name = name
        if (description != null && description.isNotEmpty()) this.description = description
        if (project != null) this.project = project
    }

    // It is impossible to add more users to the "All users" group
    override fun addUser(user: XdBaseUser) {}

    override fun removeUser(user: XdBaseUser) {
        // Unlike addUser, which silently ignores the call, removal fails.
        throw UserConstraintValidationException("Impossible to remove user from All Users group", entity as TransientEntity)
    }

    // It is impossible to place subgroups under the "All users" group
    override fun addSubGroup(group: XdBaseUserGroup) {}
    override fun removeSubGroup(group: XdBaseUserGroup) {}

    override fun setParent(group: XdBaseUserGroup?) {}

    override val transitiveUsers: XdQuery<XdBaseUser> get() = XdBaseUser.all()
}
