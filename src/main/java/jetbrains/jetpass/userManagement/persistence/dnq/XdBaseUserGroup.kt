/*
 * Models a persisted user group with a unique name, a description, an auto-join flag, an optional
 * icon and links to users, teams, subgroups and one required resource record. Hierarchy queries
 * walk the tree. transitiveSubgroups recursively unions subgroup queries downward, ancestorGroups
 * recurses up through parentGroup, and transitiveTeams and transitiveUsers flat-map over those
 * two. At flush time, a changed name is checked against project team names and copied onto the
 * resource, and a change to users notifies every transitive team. init must run when a group is
 * created, because the resource is built from the group's UUID and name.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import java.util.UUID

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.core.lang.getStrippedName
import jetbrains.jetpass.dao.api.NotUniqueFieldException
import jetbrains.jetpass.userManagement.persistence.toDataURI

import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.any
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.none
import kotlinx.dnq.query.queryOf
import kotlinx.dnq.query.union
import kotlinx.dnq.util.hasChanges
import jetbrains.jetpass.service.api.UrlDAO
import jetbrains.jetpass.spring.SpringUtils

/**
 * Resolved from the Spring context on first access and used only to build a resource's home URL.
 */
private val urlDAO: UrlDAO by SpringUtils.bean()

abstract class XdBaseUserGroup(entity: Entity) : XdAuthorityHolder(entity) {
    override val presentation: String get() = name

    override var name by xdRequiredStringProp(unique = true)
    var description by xdStringProp()
    var autoJoin by xdBooleanProp()
    // Deleting the group also deletes its icon file, while deleting the file only clears this
    // link.
    var icon by xdLink0_1(XdFile, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    val subGroups by xdChildren0_N(XdUserGroup::parentGroup)
    val users by xdLink0_N(XdBaseUser::groups, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)
    val teams by xdLink0_N(XdProjectTeam::groups, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)

    val iconURL: String?
        get() = icon?.toDataURI()

    // Includes teams attached directly to this group, because ancestorGroups contains the group
    // itself.
    val transitiveTeams: XdQuery<XdProjectTeam>
        get() = ancestorGroups.flatMapDistinct(XdBaseUserGroup::teams)

    // Members of this group and of every group below it, each user listed once.
    open val transitiveUsers: XdQuery<XdBaseUser> get() = transitiveSubgroups.flatMapDistinct(XdBaseUserGroup::users)
    val transitiveSubgroups: XdQuery<XdBaseUserGroup> get() = closeSubGroupsReflective(XdBaseUserGroup.queryOf(this))

    // ancestorGroups unions this group with its parent's ancestorGroups recursively, so a root
    // group yields a query holding only itself.
    abstract val parentGroup: XdBaseUserGroup?
    val ancestorGroups: XdQuery<XdBaseUserGroup>
        get() = parentGroup?.let { XdBaseUserGroup.queryOf(this) union it.ancestorGroups }
            ?: XdBaseUserGroup.queryOf(this)

    // Walks the parent chain from the nearest parent upward, stopping at the first null
    // parentGroup and leaving this group out.
    val parentGroups: Sequence<XdBaseUserGroup>
        get() = generateSequence(parentGroup) { it.parentGroup }

    abstract fun addUser(user: XdBaseUser)
    abstract fun removeUser(user: XdBaseUser)
    abstract fun addSubGroup(group: XdBaseUserGroup)
    abstract fun removeSubGroup(group: XdBaseUserGroup)
    abstract fun setParent(group: XdBaseUserGroup?)

    var resource: XdResource by xdLink1(XdResource, onDelete = OnDeletePolicy.CASCADE)

    var project: XdProject
        get() = resource.project
        set(value) { resource.project = value }

    // The UUID must be set first because the resource's homeUrl is built from it, and the name
    // must be set before the resource because its key and name are copied from the group. If name
    // is null, the resource copies whatever name the group already holds.
    protected fun init(name: String?) {
        initUUID()
        name?.let { this.name = it }
        resource = createResourceForGroup(this)
    }

    companion object : XdUUIDObjectNaturalEntityType<XdBaseUserGroup>("JPBaseUserGroup") {
        val RESOURCE_TYPE = "user-group"

        fun createResourceForGroup(group: XdBaseUserGroup): XdResource = XdResource.new().also {
            it.key = group.name
            it.name = group.name
            it.type = RESOURCE_TYPE
            it.homeUrl = urlDAO.getServiceRelativeUserGroupUri(group.uuid)
            it.service = XdRoots.rootService
        }

        private fun updateResourceForGroup(group: XdBaseUserGroup): XdResource {
            val resource = group.resource
            resource.key = group.name
            resource.name = group.name
            return resource
        }

        // Tries the base name, then numbered variants, and finally a random UUID suffix
        fun findFreeName(baseName: String): String {
            // For example, if "Dev" and "Dev 2" exist, the result is "Dev 3". Only the thousandth
            // attempt appends a random UUID.
            return (1..1000).asSequence()
                .map {
                    when (it) {
                        1 -> baseName
                        in 2..999 -> "$baseName $it"
                        else -> "$baseName ${UUID.randomUUID()}"
                    }
                }
                .first { all().none(XdBaseUserGroup::name eq it) }
        }

        // Unites the given groups with all of their transitive subgroups
        fun closeSubGroupsReflective(groups: XdQuery<XdBaseUserGroup>): XdQuery<XdBaseUserGroup> {
            // Each group that has subgroups adds the closure of those subgroups, and leaf groups
            // add nothing. For A→B→C this gives {A} ∪ ({B} ∪ {C}).
            val current = groups.asSequence()

            return current.fold(groups) { acc, value ->
                if (value.subGroups.isNotEmpty) acc union closeSubGroupsReflective(value.subGroups) else acc
            }
        }
    }

    override fun beforeFlush() {
        super.beforeFlush()
        // The check runs on every rename, and the rename is then copied to the resource so its key
        // and name stay equal to the group name.
        if (hasChanges(XdBaseUserGroup::name)) {
            checkIfNameOccupied(name)
            updateResourceForGroup(this)
        }
        // Every team linked to this group or to any ancestor hears about the membership change.
        if (hasChanges(XdBaseUserGroup::users)) transitiveTeams.asSequence().forEach { it.onGroupUsersUpdate(this) }
    }

    // A group named "<project> Team" must not clash with an existing project's team group
    private fun checkIfNameOccupied(name: String) {
        // For example, "Core Team" is rejected while a project named "Core" exists.
        if (name.endsWith(" Team")) {
            if (XdProject.all().any(XdProject::name eq name.removeSuffix(" Team"))) {
                throw NotUniqueFieldException(
                    UserGroup::class.java.simpleName,
                    UserGroup::getName.getStrippedName())
            }
        }
    }

    // Combines this group's own teams with each ancestor group and that ancestor's teams, leaving
    // this group itself out.
    override val parentAuthorityHolders: Set<XdAuthorityHolder>
        get() {
            val directTeams = teams.asSequence().toSet()
            val groupsAuthorityHolders = parentGroups.fold(emptySet<XdAuthorityHolder>()) { acc, group ->
                val parentTeamsAsSequence = group.teams.asSequence()
                acc + group + parentTeamsAsSequence
            }
            return directTeams + groupsAuthorityHolders
        }
}
