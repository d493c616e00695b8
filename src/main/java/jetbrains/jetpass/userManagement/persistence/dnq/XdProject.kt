/*
 * Persists a project with a unique, trimmed key and name, its own team, an optional icon file and
 * an optional owner. The companion's factory assigns the UUID and creation time, creates the team,
 * and grants the team the developer role when such a role exists. Each flush rejects a UUID change
 * on a stored project, moves the project admin role from the previous owner to the new one, and
 * renames a user group whose name collides with the team's. Merging runs the merge handlers for
 * each other project, deletes it with this project as successor, and has this team take over the
 * removed team's history.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import com.intellij.hub.core.data.uri.DataURI
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.avatar.ProjectIconGenerator
import jetbrains.jetpass.userManagement.persistence.throwUserConstraintValidationException
import jetbrains.jetpass.userManagement.persistence.toDataURI
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.filterIsInstance
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query
import kotlinx.dnq.query.queryOf
import kotlinx.dnq.query.union
import kotlinx.dnq.query.any
import kotlinx.dnq.util.getOldValue
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChild1
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredDateTimeProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import org.joda.time.DateTime
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.merge.project.ProjectMergeHandlers

private val projectMergeHandlers by SpringUtils.bean<ProjectMergeHandlers>()

open class XdProject(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdProject>("JPProject") {
        fun new(uuid: String?, key: String?, name: String?): XdProject {
            return new {
                init(uuid, key, name)
            }
        }
    }

    var key by xdRequiredStringProp(trimmed = true, unique = true)
    var name by xdRequiredStringProp(trimmed = true, unique = true)
    var description by xdStringProp()
    var created by xdRequiredDateTimeProp()
    var archived by xdBooleanProp()
    val resources by xdLink0_N(XdResource::project)
    // Deleting the project cascades to the icon file, while deleting the file only clears this
    // link.
    var icon by xdLink0_1(XdFile, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    var team by xdChild1(XdProjectTeam::project)
    var owner by xdLink0_1(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)

    var dashboard by xdStringProp()

    open fun getIconURI(): String? {
        val icon = this.icon
        // Without an icon file, an SVG is generated from key and name on each call and returned as
        // a data URI.
        return if (icon != null) icon.toDataURI() else DataURI(
            "image/svg+xml",
            ProjectIconGenerator.generateIcon(key, name)
        ).getDataURI()
    }

    override val presentation: String
        get() = name

    val roles: XdQuery<XdProjectRole>
        get() = XdProjectRole.query(XdProjectRole::project eq this@XdProject)

    // Roles granted in this project plus those granted in the global project.
    val transitiveProjectRoles: XdQuery<XdProjectRole>
        get() = XdProjectRole.query(XdProjectRole::project eq this or (XdProjectRole::project eq XdRoots.globalProject))

    protected fun init(id: String?, key: String?, name: String?) {
        initUUID(id)
        key?.let { this.key = it }
        name?.let { this.name = it }
        // A null key or name is left unset; both are required, so they must be assigned before the
        // flush.
        created = DateTime.now()

        team = XdProjectTeam.new(this)
        // If no role has the key "developer", the team starts without a role.
        XdRole.all().firstOrNull(XdRole::key eq "developer")?.let { team.addRole(project = this@XdProject, role = it) }
    }

    override fun beforeFlush() {
        super.beforeFlush()

        // Only a stored project that already had a UUID is protected, so assigning the first UUID
        // passes.
        if (!isNew && getOldValue(XdProject::uuid) != null && this.hasChanges(XdProject::uuid)) {
            throwUserConstraintValidationException("Project id change is not allowed")
        }

        updateOwnerIfChanged()

        if (hasChanges(XdProject::name)) {
            // Runs only when the project name changed, and checks for a group that already uses
            // the team's name.
            renameConflictingGroups(this.team.name)
        }
    }

    // Gives a user group that has the team's name a free name
    private fun renameConflictingGroups(teamName: String) {
        val conflictingGroup = XdBaseUserGroup.all().firstOrNull(XdBaseUserGroup::name eq teamName)
        if (conflictingGroup != null) {
            // The candidate "<team name> Group" is passed to findFreeName, which returns the name
            // the group receives.
            conflictingGroup.name = XdBaseUserGroup.findFreeName("$teamName Group")
        }
    }

    @Deprecated(message = "Old team API is deprecated")
    fun getTeamUsers(byRole: XdRole? = null): XdQuery<XdBaseUser> = getTeamUsers(byRole?.key)

    @Deprecated(message = "Old team API is deprecated")
    fun getTeamUsers(byRoleKey: String? = null): XdQuery<XdBaseUser> {
        // Without a role filter, every transitive team user is returned.
        if (byRoleKey == null) return team.transitiveUsers

        val teamRoles = team.roles.query(XdProjectRole::project eq this).mapDistinct(XdProjectRole::role)
        // If the team itself holds the role in this project, every team user has it.
        if (teamRoles.any(XdRole::key eq byRoleKey)) return team.transitiveUsers

        val roleHolders =
            roles.filter { it.role.key eq byRoleKey }.mapDistinct(XdProjectRole::holder).asSequence()

        // Starts empty and adds the users of each holder of the role in this project. An all-users
        // group holder switches to all users and stops the loop. Example: user U and group G hold
        // the role, so the result is U plus G's transitive users.
        var usersWithRole = XdBaseUser.emptyQuery()
        for (holder in roleHolders) {
            when (holder) {
                is XdAllUsersGroup -> {
                    usersWithRole = XdBaseUser.all()
                    break
                }
                is XdBaseUserGroup -> {
                    usersWithRole = usersWithRole.union(holder.transitiveUsers)
                }
                is XdBaseUser -> {
                    usersWithRole = usersWithRole.union(XdBaseUser.queryOf(holder))
                }
                is XdProjectTeam -> {
                    usersWithRole = usersWithRole.union(holder.transitiveUsers)
                }
            }
        }

        // The intersection keeps only team users, so role holders outside the team are dropped.
        return usersWithRole.intersect(team.transitiveUsers)
    }

    @Deprecated(message = "Old team API is deprecated")
    fun getTeamGroups(byRole: XdRole? = null): XdQuery<XdBaseUserGroup> {
        if (byRole == null) return team.groups

        val teamRoles = team.roles.query(XdProjectRole::project eq this).mapDistinct(XdProjectRole::role)
        // Same shortcut as for users: a role held by the team itself applies to every team group.
        if (teamRoles.contains(byRole)) return team.groups

        // Only group holders are kept; user and team holders are dropped before the intersection
        // with the team's groups.
        val groups = roles.query(XdProjectRole::role eq byRole).mapDistinct(XdProjectRole::holder).filterIsInstance(XdBaseUserGroup)
        return groups.intersect(team.groups)
    }

    internal fun updateOwnerIfChanged() {
        // A new project's owner is processed even without a recorded owner change.
        if (isNew || hasChanges(XdProject::owner)) {
            val currentOwner = owner
            val previousOwner = getOldValue(XdProject::owner)
            if (currentOwner != previousOwner) {
                // The admin role moves only when a project admin role exists. The new owner joins
                // the team users either way, and the previous owner stays in the team.
                XdRole.projectAdminRole?.let {
                    previousOwner?.removeRole(this, it)
                    currentOwner?.addRole(this, it)
                }

                currentOwner?.let {
                    this.team.users.add(it)
                }
            }
        }
    }

    fun merge(others: Iterable<XdProject>, key: String?, name: String?, description: String?, archived: Boolean?, owner: XdUser?) {
        // With no projects to merge, the field arguments are ignored as well.
        if (others.none()) return

        others.forEach { this.merge(it) }

        // Null or empty strings keep this project's values, while archived and owner apply
        // whenever they are non-null.
        key?.let { if (key.isNotEmpty()) this.key = key }
        name?.let { if (name.isNotEmpty()) this.name = name }
        description?.let { if (description.isNotEmpty()) this.description = description }
        archived?.let { this.archived = archived }
        owner?.let { this.owner = owner }
    }

    private fun merge(removed: XdProject) {
        projectMergeHandlers.merge(removed, this)
        // Handlers run while the removed project still exists, and it is then deleted with this
        // project as successor.
        removed.delete(successor = this, action = XdMergeAction.MERGE)
    }

    override fun delete(successor: XdUUIDObject?, action: XdMergeAction) {
        val successorTeam = when (successor) {
            is XdProject -> successor.team
            else -> null
        }

        // A successor that is not a project transfers no team history.
        successorTeam?.takeHistory(team, action)
        super.delete(successor, action)
    }
}
