/*
 * Gives each project without a team a new project team, renames groups whose name clashes with
 * that team's name, and for non-global projects moves former developer and project-admin holders
 * into the team. apply walks the teamless projects through doUnit, creating the team first because
 * every later step reads project.team and its name. For non-global projects, processProject uses
 * findGroupToMerge to decide whether one group is absorbed whole or all former holders are added
 * one by one. chooseOwner runs last, after membership is filled in.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdGlobalProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

import kotlin.comparisons.compareBy

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.*

import mu.KotlinLogging

@Suppress("unused")
class AddProjectTeamsMigration : MigrationImpl() {
    private val logger = KotlinLogging.logger {}

    override fun apply() {
        // Throws before any project is touched if the developer role is missing, so no project is
        // left half migrated.
        val developerRole = XdRole.developerRole ?: throw RuntimeException("Default role with key developer is not found")
        doUnit("Processed %d projects without teams", { XdProject.query(XdProject::team eq null) }) { project ->
            logger.info { "Processing ${project.key} project" }

            project.team = XdProjectTeam.new(project)
            if (project !is XdGlobalProject) project.team.addRole(project, developerRole)

            val teamName = project.team.name

            // Rename existing groups whose name clashes with the new team name.
            val groups = XdBaseUserGroup.all().query(XdBaseUserGroup::name eq teamName).toList()
            for (group in groups) {
                val oldName = group.name
                // A clashing group named X gets a free name based on "X Group", and its resource
                // key is set to the same value so the two stay equal.
                val newName = XdBaseUserGroup.findFreeName("${group.name} Group")
                group.name = newName
                group.resource.key = newName
                logger.info { "Group $oldName was renamed to $newName" }
            }

            if (project !is XdGlobalProject) {
                project.processProject()
            } else {
                logger.info { "Skipping team enrichment for the Global project" }
            }

            // The owner changes only when a candidate is found; otherwise the existing owner
            // stays.
            chooseOwner(project)?.also { project.owner = it }
        }
    }

    private fun XdProject.processProject() {
        // Computed before absorb, while the former members still include the group that may be
        // merged.
        val groupToMerge = findGroupToMerge()
        val formerTeamMembers = getFormerTeamMembers()

        val teamGroups = formerTeamMembers.filterIsInstance(XdBaseUserGroup)
        val groupsToInclude = if (groupToMerge != null) {
            val groupName = groupToMerge.name
            // The absorbed group is then left out of groupsToInclude, so it is not also added as a
            // nested group.
            team.absorb(listOf(groupToMerge), true, true)
            logger.info { "Group $groupName was merged into ${team.name}" }
            teamGroups.exclude(groupToMerge)
        } else {
            teamGroups
        }
        val usersToInclude = formerTeamMembers.filterIsInstance(XdBaseUser)

        team.groups.addAll(groupsToInclude)
        team.users.addAll(usersToInclude)

        // Direct users are also transitive members of the team
        team.transitiveUsers.addAll(usersToInclude)
    }

    // A single former member group is merged only if it is a plain developer group of this project only
    private fun XdProject.findGroupToMerge(): XdUserGroup? {
        // Exactly one former member is required; zero or several former holders means no merge.
        if (getFormerTeamMembers().size() != 1) {
            return null
        }
        val teamGroup = getFormerTeamMembers().single() as? XdUserGroup ?: return null
        if (teamGroup.autoJoin) {
            return null
        }
        // A role in any other project rules the group out, since merging would change access
        // elsewhere.
        if (teamGroup.roles.any(XdProjectRole::project ne this@findGroupToMerge)) {
            return null
        }
        if (!teamGroup.roles.any(XdProjectRole::role matches (XdRole::key eq "developer"))) {
            return null
        }

        // Groups that an auth module or the license settings auto-join users into are kept as
        // separate groups.
        if (XdAuthModule.all().flatMapDistinct(XdAuthModule::autoJoinGroups).contains(teamGroup)) {
            return null
        }
        if (XdLicenseSettings.all().flatMapDistinct(XdLicenseSettings::autoJoinGroups).contains(teamGroup)) {
            return null
        }
        return teamGroup
    }

    companion object {
        // Holders of the developer or project-admin role in the project, except the team itself
        private fun XdProject.getFormerTeamMembers(): XdQuery<XdAuthorityHolder> {
            // mapDistinct lists a holder once even when it has both roles; excluding the team
            // keeps it from becoming its own member.
            return roles.query(
                XdProjectRole::role matches ((XdRole::key eq "developer") or (XdRole::key eq "project-admin"))
            ).mapDistinct(XdProjectRole::holder).exclude(team)
        }

        fun chooseOwner(project: XdProject): XdUser? {
            return with(project) {
                val query = getTeamUsers("project-admin").filterIsInstance(XdUser)
                // Only users who are not banned can be chosen.
                val admins = query.query(XdUser::banned ne true)
                // Admins are sorted by the negated count of distinct permissions across all their
                // roles, then by login, so the admin with the most permissions comes first. For
                // example, logins a with 5 permissions and b with 8 give keys -5 and -8, so b is
                // chosen. If no admins remain, the result is null.
                return admins.asSequence().sortedWith<XdUser>(
                        compareBy({ admin ->
                            return@compareBy -admin.roles.mapDistinct(XdProjectRole::role)
                                    .flatMapDistinct(XdRole::permissions).size()
                        }, { admin -> admin.login })
                ).firstOrNull()
            }
        }
    }
}
