/*
 * Models a project's team as an authority holder whose direct members are users and groups, and
 * keeps a stored transitiveUsers link equal to the direct users plus the transitive users of every
 * group. Before flush, additions of users, groups or roles to a global project's team are refused
 * unless testWithGlobalTeamAllowed has set the shared volatile flag. Any removed user or group
 * link then triggers a full recomputation of transitiveUsers, while additions alone are applied
 * incrementally. onGroupUsersUpdate makes the same choice when one group's own users change.
 * absorb merges other groups into the team, moving their members and, if asked, their roles except
 * the developer role in this project.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.throwUserConstraintValidationException
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.not
import kotlinx.dnq.query.query
import kotlinx.dnq.query.removeAll
import kotlinx.dnq.query.union
import kotlinx.dnq.util.getAddedLinks
import kotlinx.dnq.util.getRemovedLinks
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdParent

/**
 * Holds users and groups associated with a project.
 */
class XdProjectTeam(entity: Entity) : XdAuthorityHolder(entity) {
    /**
     * Parent link that both name and the global-project check in beforeFlush read.
     */
    var project: XdProject by xdParent(XdProject::team)
    val users by xdLink0_N(XdBaseUser::teams, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)
    val groups: XdMutableQuery<XdBaseUserGroup> by xdLink0_N(XdBaseUserGroup::teams, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)
    /**
     * A stored set with no inverse link, kept in step by beforeFlush, onGroupUsersUpdate and
     * recalculateTransitiveUsers instead of being derived on each read.
     */
    val transitiveUsers by xdLink0_N(XdBaseUser, onTargetDelete = OnDeletePolicy.CLEAR)

    companion object : XdUUIDObjectNaturalEntityType<XdProjectTeam>() {
        // Appended to the team's UUID to build the history alias in createTeamAsGroupAlias.
        const val TEAM_AS_GROUP_ALIAS_SUFFIX = "_team"
        const val TEAM_NAME_SUFFIX = " Team"

        // allows modifications of the global project team, see testWithGlobalTeamAllowed
        @Volatile
        private var ALLOW_GLOBAL_TEAM = false

        // initUUID must run before createTeamAsGroupAlias, because the alias string is built from
        // uuid.
        fun new(project: XdProject) = new {
            initUUID()
            this.project = project
            createTeamAsGroupAlias()
        }

        /**
         * Allow modifications of global project team for arbitrary operations done within the block.
         * Useful for tests.
         */
        fun <T> testWithGlobalTeamAllowed(body: () -> T): T {
            // The flag is one companion-wide value, so while body runs it affects every team on
            // every thread, and it is reset even when body throws.
            ALLOW_GLOBAL_TEAM = true
            return try {
                body()
            } finally {
                ALLOW_GLOBAL_TEAM = false
            }
        }
    }

    /**
     * For a project named Core this yields "Core Team".
     */
    override val name: String
        get() = project.name + TEAM_NAME_SUFFIX

    override val presentation: String
        get() = name

    override val parentAuthorityHolders: Set<XdAuthorityHolder> = emptySet()

    /**
     * Starts from the direct groups and unions in each group's transitiveSubgroups; for direct
     * groups A and B, where A contains C, the result holds A, B and C plus B's subgroups.
     */
    val transitiveGroups: XdQuery<XdBaseUserGroup>
        get() = groups.asSequence().fold(groups as XdQuery<XdBaseUserGroup>) { acc, g -> acc union g.transitiveSubgroups }

    override fun beforeFlush() {
        super.beforeFlush()

        // Only added links are checked, so removals from the global team still pass.
        if (!ALLOW_GLOBAL_TEAM && project is XdGlobalProject) {
            if (getAddedLinks(XdProjectTeam::users).isNotEmpty()) {
                throwUserConstraintValidationException("Adding users to global project team is not allowed")
            }
            if (getAddedLinks(XdProjectTeam::groups).isNotEmpty()) {
                throwUserConstraintValidationException("Adding groups to global project team is not allowed")
            }
            if (getAddedLinks(XdProjectTeam::roles).isNotEmpty()) {
                throwUserConstraintValidationException("Granting project roles to global project team is not allowed")
            }
        }

        project.updateOwnerIfChanged()

        // A removal cannot be handled incrementally, because a removed user may still be reachable
        // through another group, so any removal forces a full recomputation.
        if (hasChanges(XdProjectTeam::users) && getRemovedLinks(XdProjectTeam::users).isNotEmpty() ||
            hasChanges(XdProjectTeam::groups) && getRemovedLinks(XdProjectTeam::groups).isNotEmpty()) {
            recalculateTransitiveUsers()
        } else {
            // we are only adding links here, so we can update transitiveUsers incrementally
            if (hasChanges(XdProjectTeam::users)) {
                // For a new entity, every current link counts as added.
                transitiveUsers.addAll(if (this.isNew) users else getAddedLinks(XdProjectTeam::users))
            }

            if (hasChanges(XdProjectTeam::groups)) {
                val addedGroups = if (this.isNew) groups else getAddedLinks(XdProjectTeam::groups)
                addedGroups.asSequence().forEach { group ->
                    transitiveUsers.addAll(group.transitiveUsers)
                }
            }
        }
    }

    private fun recalculateTransitiveUsers() {
        // Diffing in both directions touches only the changed members instead of clearing and
        // refilling the link; stored {a,b} against new {b,c} removes a and adds c.
        val newTransitiveUsers = groups.asSequence().fold(users as XdQuery<XdBaseUser>) { acc, g -> acc union g.transitiveUsers }
        // remove nodes that are in transitiveUsers, but not in newTransitiveUsers
        transitiveUsers.removeAll(transitiveUsers.exclude(newTransitiveUsers))
        // add nodes that are in newTransitiveUsers, but not in transitiveUsers
        transitiveUsers.addAll(newTransitiveUsers.exclude(transitiveUsers))
    }

    /**
     * Takes a group whose users changed and applies the same removal-versus-addition split as
     * beforeFlush.
     */
    fun onGroupUsersUpdate(group: XdBaseUserGroup) {
        if (group.getRemovedLinks(XdBaseUserGroup::users).isNotEmpty()) {
            recalculateTransitiveUsers()
        } else {
            transitiveUsers.addAll(if (group.isNew) group.users else group.getAddedLinks(XdBaseUserGroup::users))
        }
    }

    fun absorb(others: Iterable<XdUserGroup>, absorbMembers: Boolean, absorbRolesInProject: Boolean) {
        for (group in others) {
            if (absorbMembers) {
                // The group's subgroups and users are added, not the group itself.
                groups.addAll(group.subGroups)
                users.addAll(group.users)
            }
            if (absorbRolesInProject) {
                filterOutDeveloperRolesInThisProject(group).asSequence().forEach { pr -> pr.holder = this }
            }
            // Runs for every group, whatever the two flags are.
            group.delete(this, XdMergeAction.MERGE)
        }
    }

    fun hasRole(role: XdRole): Boolean {
        return hasRole(role, project)
    }

    private fun filterOutDeveloperRolesInThisProject(group: XdUserGroup): XdQuery<XdProjectRole> {
        // The negated condition keeps every role except the developer role in this project, so
        // that role stays on the group and is not moved to the team.
        val isDeveloperRole = XdRole::key eq "developer"
        return group.roles.query(
            XdProjectRole::role.matches(isDeveloperRole).and(XdProjectRole::project eq project).not()
        )
    }

    internal fun createTeamAsGroupAlias() {
        history.add(XdHistoryUUID.new(uuid.toString() + TEAM_AS_GROUP_ALIAS_SUFFIX, XdMergeAction.MERGE))
    }
}
