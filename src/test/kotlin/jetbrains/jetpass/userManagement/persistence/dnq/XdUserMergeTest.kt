/*
 * Checks user merging. merge, called on the staying user, takes over the other users' group
 * memberships, project roles, owned projects and team seats, then deletes them and makes their
 * uuids resolve to the staying user. The merge also applies the login, visible name and banned
 * values it is given.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.jetpass.ModuleTest

import kotlinx.dnq.query.contains
import kotlinx.dnq.query.toList

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class XdUserMergeTest : ModuleTest() {

    @Test
    fun `a merge moves groups, roles, owned projects and teams to the staying user and deletes the others`() {
        lateinit var stay: XdUser
        lateinit var gone: XdUser
        lateinit var group: XdUserGroup
        lateinit var role: XdRole
        lateinit var project: XdProject
        lateinit var team: XdProjectTeam
        lateinit var goneUuid: String
        transaction {
            stay = XdUser.new("stay")
            gone = XdUser.new("gone")
            group = XdUserGroup.new("User Merge Group").apply { addUser(gone) }
            role = XdRole.new("user-merge-role", "User Merge Role")
            // gone owns one project, holds a role in it, and sits on the team of a second project.
            project = XdProject.new(null, "UMRG", "User Merge").apply { owner = gone }
            gone.addRole(project, role)
            team = XdProject.new(null, "UMT", "User Merge Team").team.apply { users.add(gone) }
            goneUuid = gone.uuid
        }
        transaction {
            // With an empty list, the login argument is not applied and the login stays as it was.
            stay.merge(emptyList(), "ignored", null, null, null, null, true)
            assertEquals("stay", stay.login)
            // The staying user may appear in its own list. Only the other user is removed.
            stay.merge(listOf(stay, gone), "merged", "Merged User", null, null, null, true)
        }
        transaction {
            assertTrue(stay in group.users && stay.hasRole(role, project) && stay in team.users)
            assertEquals(stay, project.owner)
            // After the merge, the staying user also holds the project admin role in the project
            // it now owns.
            assertTrue(stay.hasRole(XdRole.projectAdminRole!!, project))
            assertEquals(listOf("merged", "Merged User", true), listOf(stay.login, stay.visibleName, stay.banned))
            assertEquals(stay, XdUser.resolve(goneUuid))
            // No user remains under the merged-away login.
            assertNull(XdUser.all().toList().firstOrNull { it.login == "gone" })
        }
    }
}
