/*
 * Exercises user group trees: the resource each group owns, ancestor and transitive sets,
 * free-name lookup, and membership that flows up to project teams. It also covers cycle and
 * name-clash checks, the fixed All Users group, flush-time name checks, and deleting or merging
 * groups. State is built in one transaction and read in later ones, so each check sees committed
 * data rather than changes still pending in the session.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.jetpass.ModuleTest
import jetbrains.jetpass.dao.api.NotUniqueFieldException

import kotlinx.dnq.query.contains
import kotlinx.dnq.query.toList

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class XdUserGroupTest : ModuleTest() {

    @Test
    fun `a group tree keeps its resource, transitive users and the teams' users up to date`() {
        lateinit var a: XdUserGroup
        lateinit var b: XdUserGroup
        lateinit var user: XdUser
        lateinit var team: XdProjectTeam
        transaction {
            a = XdUserGroup.new("Tree A")
            b = XdUserGroup.new("Tree B")
            // addSubGroup makes b a child of a. A group without an explicit parent sits under the
            // root group, which is why the root appears among b's ancestors.
            a.addSubGroup(b)
            team = XdProject.new(null, "TREE", "Tree Project").team
            team.groups.add(a)
            user = XdUser.new("tree-user")
        }
        transaction {
            // Each group owns a resource keyed by its name, with type user-group, under the root
            // service. The rename below shows the key follows the group's name.
            assertEquals(listOf("Tree A", "user-group", XdRoots.rootService.key), a.resource.let { listOf(it.key, it.type, it.service.key) })
            assertEquals(setOf(a, b, XdRoots.rootUserGroup), b.ancestorGroups.toList().toSet())
            // transitiveSubgroups includes the group itself, so for a it yields both a and b.
            assertEquals(setOf(a, b), a.transitiveSubgroups.toList().toSet())
            // findFreeName appends a number when the name is taken. Here the base name exists, so
            // the result is the name followed by a space and 2.
            assertEquals("Tree A 2", XdBaseUserGroup.findFreeName("Tree A"))
            b.addUser(user)
            a.name = "Tree A renamed"
        }
        transaction {
            assertEquals("Tree A renamed", a.resource.key)
            // The user was added only to the subgroup b, yet it counts as a transitive user of a
            // and of the team that holds a.
            assertTrue(user in a.transitiveUsers && user in team.transitiveUsers)
            b.removeUser(user)
        }
        // Removing the user from b in the previous transaction also drops it from the team's
        // transitive users.
        transaction { assertFalse(user in team.transitiveUsers) }
    }

    @Test
    fun `cycles, team name clashes and the All Users rules are refused`() {
        lateinit var a: XdUserGroup
        lateinit var b: XdUserGroup
        transaction {
            a = XdUserGroup.new("Cycle A")
            b = XdUserGroup.new("Cycle B").apply { setParent(a) }
        }
        // Making a the child of its own child would close a loop, so the whole transaction fails
        // validation.
        val e = assertFailsWith<ConstraintsValidationException> { transaction { a.setParent(b) } }
        // The group the message starts from is not fixed, so either rotation of the two-group loop
        // is accepted.
        val cycles = setOf("Cycle A → Cycle B → Cycle A", "Cycle B → Cycle A → Cycle B")
        assertTrue(e.message!!.removePrefix("Group inclusion cycle detected: ") in cycles, e.message)
        // The failed transaction left a where it was, under the root group.
        transaction { assertEquals(XdRoots.rootUserGroup, a.parentGroup) }

        transaction { XdProject.new(null, "CLASH", "Clash") }
        // The project's team already carries the name Clash Team, so a group with that name is
        // refused as not unique.
        assertFailsWith<NotUniqueFieldException> { transaction { XdUserGroup.new("Clash Team") } }

        transaction {
            val user = XdUser.new("all-users-user")
            // Adding a user to All Users is accepted but does not show up in the user's groups.
            // Removing a user from it is refused, and deleting the group fails in its own
            // transaction.
            XdAllUsersGroup.instance.addUser(user)
            assertFalse(XdAllUsersGroup.instance in user.groups)
            assertFailsWith<UserConstraintValidationException> { XdAllUsersGroup.instance.removeUser(user) }
        }
        assertFailsWith<ConstraintsValidationException> { transaction { XdAllUsersGroup.instance.delete() } }
    }

    @Test
    fun `an empty group name, a blank project name and an empty service key are refused at flush`() {
        // Each expected message names the property and the entity type. The checks fire when the
        // session flushes as refused's transaction ends; the blank project name fails just like
        // the empty one.
        refused("Property [name] of [JPUserGroup") { XdUserGroup.new("") }
        refused("Property [name] of [JPProject") { XdProject.new(null, "BLANK", " ") }
        refused("Property [key] of [") { XdService.new("", "Empty Key") }
    }

    @Test
    fun `a deleted group leaves its subgroups under All Users and its id to the successor`() {
        lateinit var a: XdUserGroup
        lateinit var b: XdUserGroup
        lateinit var c: XdUserGroup
        lateinit var uuid: String
        transaction {
            a = XdUserGroup.new("Del A")
            b = XdUserGroup.new("Del B").apply { setParent(a) }
            c = XdUserGroup.new("Del C")
            uuid = a.uuid
        }
        // Deleting a with DELETE moves its child b up to the root group and hands a's uuid to c.
        transaction { a.delete(c, XdMergeAction.DELETE) }
        transaction {
            assertEquals(XdRoots.rootUserGroup, b.parentGroup)
            assertEquals(c, XdUserGroup.resolve(uuid))
        }
    }

    @Test
    fun `a merge keeps the common parent, moves users, roles, teams and subgroups to the staying group, and a team absorbs groups`() {
        lateinit var platform: XdUserGroup
        lateinit var stay: XdUserGroup
        lateinit var sub: XdUserGroup
        lateinit var user: XdUser
        lateinit var role: XdRole
        lateinit var project: XdProject
        lateinit var ids: List<String>
        lateinit var others: List<XdUserGroup>
        transaction {
            platform = XdUserGroup.new("Merge Platform").apply { setParent(XdUserGroup.new("Merge Top")) }
            stay = XdUserGroup.new("Merge Stay").apply { setParent(platform) }
            others = listOf(XdUserGroup.new("Merge Gone").apply { setParent(platform) }, XdUserGroup.new("Absorbed"))
            sub = XdUserGroup.new("Merge Sub").apply { setParent(others[0]) }
            user = XdUser.new("merge-group-user")
            role = XdRole.new("merge-group-role", "Merge Group Role")
            project = XdProject.new(null, "MRGG", "Merge Groups")
            others.forEach {
                it.addUser(user)
                it.addRole(project, role)
            }
            project.team.groups.add(others[0])
            ids = others.map { it.uuid }
        }
        // Merges the first of the others into stay. The checks below show the call sets the
        // description to merged and turns autoJoin on.
        transaction { stay.merge(listOf(others[0]), null, "merged", true, null, null) }
        transaction {
            assertTrue(user in stay.users && stay.hasRole(role, project) && stay.autoJoin && stay in project.team.groups)
            // Both groups shared the parent platform, so stay keeps it.
            assertEquals(platform, stay.parentGroup)
            // The subgroup of the merged group now hangs under stay, and the merged group's uuid
            // resolves to stay.
            assertEquals(stay, sub.parentGroup)
            assertEquals("merged", stay.description)
            assertEquals(stay, XdUserGroup.resolve(ids[0]))
            // absorb moves the remaining group's members and project roles into the team and hands
            // its uuid over to the team.
            project.team.absorb(listOf(others[1]), absorbMembers = true, absorbRolesInProject = true)
        }
        transaction {
            assertTrue(user in project.team.users && project.team.hasRole(role))
            // The absorbed group's uuid no longer resolves as a user group, but it does resolve
            // through the team type.
            assertNull(XdUserGroup.resolve(ids[1]))
            assertEquals(project.team, XdProjectTeam.resolve(ids[1]))
        }
    }
}
