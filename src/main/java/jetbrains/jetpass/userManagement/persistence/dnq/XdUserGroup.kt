/*
 * Stores user groups as a tree under a root group and merges several groups into one. A new group
 * starts under the root group. Before a group is removed or deleted, its subgroups are moved to
 * another parent so none is left behind. Merging passes each absorbed group to the injected merge
 * handlers, deletes it with this group as successor, and then applies the given field values.
 * Before each flush, a change to the parent or subgroup links starts a walk up the parent chain
 * that rejects any cycle.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdParent
import jetbrains.jetpass.userManagement.persistence.merge.group.GroupMergeHandlers

internal val groupMergeHandlers: GroupMergeHandlers by injected()

class XdUserGroup(entity: Entity) : XdBaseUserGroup(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdUserGroup>("JPUserGroup") {
        fun new(name: String?): XdUserGroup = new {
            init(name)
            parentGroup = XdRoots.rootUserGroup
        }
    }

    // The xdParent delegate ties this property to the parent's subGroups link, so assigning a
    // parent also places the group in that collection.
    override var parentGroup: XdBaseUserGroup by xdParent(XdBaseUserGroup::subGroups)

    override fun beforeFlush() {
        super.beforeFlush()
        // A removed group's subgroups are moved to XdAllUsersGroup.instance before the cycle check
        // runs.
        if (isRemoved) {
            subGroups.asSequence().forEach {
                it.setParent(XdAllUsersGroup.instance)
            }
        }
        assertNoSubGroupsCyclesWereIntroduced()
    }

    fun merge(others: Iterable<XdUserGroup>, name: String?, description: String?, autoJoin: Boolean?, project: XdProject?, parentGroup: XdBaseUserGroup?) {
        // With nothing to absorb, not even the given field values are applied.
        if (others.none()) return

        // If the requested name belongs to an absorbed group, this group deletes its own icon and
        // takes that group's icon, which is then cleared before the merge deletes that group.
        if (!name.isNullOrEmpty() && name != this.name) {
            others.firstOrNull { it.name == name }
                ?.let {
                    this.icon?.delete()
                    this.icon = it.icon
                    it.icon = null
                }
        }

        others.forEach { merge(it) }

        // A null or empty name or description keeps the current value, and null flags, project or
        // parent do the same.
        if (name != null && name.isNotEmpty()) this.name = name
        if (description != null && description.isNotEmpty()) this.description = description
        autoJoin?.let { this.autoJoin = it }
        project?.let { this.project = it }
        parentGroup?.let { this.parentGroup = it }
    }

    private fun merge(removed: XdUserGroup) {
        groupMergeHandlers.merge(removed, this)
        removed.delete(this, XdMergeAction.MERGE)
    }

    override fun addUser(user: XdBaseUser) {
        users.add(user)
    }

    override fun removeUser(user: XdBaseUser) {
        users.remove(user)
    }

    override fun addSubGroup(group: XdBaseUserGroup) {
        if (group is XdUserGroup) {
            group.setParent(this)
        }
    }

    override fun removeSubGroup(group: XdBaseUserGroup) {
        // Only a direct child of this group goes back to the root group; any other group is left
        // unchanged.
        if (group is XdUserGroup && group.parentGroup == this) {
            group.parentGroup = XdRoots.rootUserGroup
        }
    }

    override fun setParent(group: XdBaseUserGroup?) {
        // A null group is ignored, and setting the same parent again is skipped, which avoids a
        // needless write.
        if (group != null && parentGroup != group) {
            parentGroup = group
        }
    }

    override fun delete(successor: XdUUIDObject?, action: XdMergeAction) {
        val allUsersGroup = XdRoots.rootUserGroup
        subGroups.asSequence().forEach { it.setParent(allUsersGroup) }
        // The session is flushed so the moved subgroups are written before the base deletion runs.
        DnqUtils.getCurrentTransientSession().flush()
        super.delete(successor, action)
    }

    fun assertNoSubGroupsCyclesWereIntroduced() {
        // Walks from this group up through parents that are XdUserGroup and stops at the first
        // parent of another type. For example, with A under B and B under A, the path is A, B,
        // then A again, and the message reads A → B → A.
        if (hasChanges(XdUserGroup::subGroups) || hasChanges(XdUserGroup::parentGroup)) {
            val path = mutableListOf<XdUserGroup>()
            var cur: XdUserGroup? = this
            while (cur != null) {
                if (cur in path) {
                    path.add(cur)
                    throw ConstraintsValidationException(
                        if (isRemoved) {
                            UserConstraintValidationException("Group inclusion cycle detected: " + path.joinToString(" → ") { it.name }) //NON-NLS
                        } else {
                            UserConstraintValidationException(
                                "Group inclusion cycle detected: " + path.joinToString(" → ") { it.name }, //NON-NLS
                                entity as TransientEntity
                            )
                        }
                    )
                }
                path += cur
                cur = cur.parentGroup as? XdUserGroup
            }
        }
    }
}
