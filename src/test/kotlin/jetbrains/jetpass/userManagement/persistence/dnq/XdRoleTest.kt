/*
 * Checks role grants, role keys, protected built-in roles and role merging across separate
 * transactions. Each transaction commits before the next one checks the result. A grant is an
 * `XdProjectRole` linking a role to a project, given to a user or a group. Group grants reach
 * members only through `transitiveProjectRoles`, not through `roles`. Constraint violations
 * surface as `ConstraintsValidationException` when a transaction ends.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.jetpass.ModuleTest

import kotlinx.dnq.query.contains
import kotlinx.dnq.query.size
import kotlinx.dnq.query.toList

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class XdRoleTest : ModuleTest() {

    @Test
    fun `a grant is made once, reaches group members, is revoked, and goes with its role or project`() {
        lateinit var user: XdUser
        lateinit var role: XdRole
        lateinit var project: XdProject
        lateinit var groupGrant: XdProjectRole
        transaction {
            user = XdUser.new("grant-user")
            role = XdRole.new("grant-role", "Grant Role")
            project = XdProject.new(null, "GRNT", "Grants")
            // Granting the same role on the same project twice returns the same grant entity.
            assertEquals(user.addRole(project, role), user.addRole(project, role))
            val group = XdUserGroup.new("Grant Group").apply { addUser(user) }
            // This grant goes to the group on another project, so the user gets it only
            // indirectly.
            groupGrant = group.addRole(XdProject.new(null, "GRP", "Group Grants"), role)
        }
        transaction {
            // Only the direct grant counts in `roles`, while the group grant appears in
            // `transitiveProjectRoles`.
            assertEquals(1, user.roles.size())
            assertTrue(user.hasRole(role, project) && groupGrant in user.transitiveProjectRoles)
            user.removeRole(project, role)
            // Revoking a grant that is already gone does not fail.
            user.removeRole(project, role)
        }
        transaction {
            assertFalse(user.hasRole(role, project))
            user.addRole(project, role)
            // Deleting the project also removes the grant made on it.
            groupGrant.project.delete()
        }
        transaction {
            assertTrue(groupGrant.isRemoved)
            // Deleting the role removes the direct grant made again above, so the user has no
            // roles left.
            role.delete()
        }
        transaction { assertEquals(0, user.roles.size()) }
    }

    @Test
    fun `keys come from names, global follows the permissions, and the team roles keep their keys`() {
        lateinit var first: XdRole
        lateinit var second: XdRole
        transaction {
            // Keys come from names, lower-cased with spaces turned into hyphens, and a clash adds
            // a counter. "QA Lead" becomes "qa-lead" and "qa Lead" becomes "qa-lead-1".
            first = XdRole.new(name = "QA Lead")
            second = XdRole.new(name = "qa Lead")
        }
        transaction {
            assertEquals(listOf("qa-lead", "qa-lead-1"), listOf(first.key, second.key))
            // With `true`, `keyFromName` returns the next free key ("qa-lead-2", since the first
            // two are taken). With `false` it returns the base key.
            assertEquals("qa-lead-2", XdBaseRole.keyFromName("QA Lead", true))
            assertEquals("qa-lead", XdBaseRole.keyFromName("QA Lead", false))
            // With no permissions the role is global. Adding this permission makes `global` false
            // in the next transaction.
            assertTrue(first.global)
            first.permissions.add(XdPermission.new("role-test-local").apply { name = "Local"; service = XdRoots.rootService })
        }
        transaction { assertFalse(first.global) }
        // The developer role's key and the project admin role's existence are protected, but the
        // developer role's name may change.
        assertFailsWith<ConstraintsValidationException> { transaction { XdRole.developerRole!!.key = "dev" } }
        assertFailsWith<ConstraintsValidationException> { transaction { XdRole.projectAdminRole!!.delete() } }
        transaction { XdRole.developerRole!!.name = "Developer renamed" }
    }

    @Test
    fun `a role merge adds permissions and re-grants, and a protected role cannot be merged away`() {
        lateinit var stay: XdRole
        lateinit var gone: XdRole
        lateinit var user: XdUser
        lateinit var project: XdProject
        lateinit var permission: XdPermission
        lateinit var goneUuid: String
        transaction {
            stay = XdRole.new("merge-stay", "Merge Stay")
            gone = XdRole.new("merge-gone", "Merge Gone")
            permission = XdPermission.new("role-merge").apply { name = "Merge"; service = XdRoots.rootService }
            gone.permissions.add(permission)
            user = XdUser.new("role-merge-user")
            project = XdProject.new(null, "RMRG", "Role Merge")
            user.addRole(project, gone)
            goneUuid = gone.uuid
        }
        // Merging keeps the staying role's key, takes the new name, adds the removed role's
        // permissions and moves its grants over.
        transaction { stay.merge(listOf(gone), "", "Merged Role", null) }
        transaction {
            assertTrue(permission in stay.permissions && user.hasRole(stay, project))
            assertEquals(listOf("merge-stay", "Merged Role"), listOf(stay.key, stay.name))
            // The removed role's uuid now resolves to the staying role.
            assertEquals(stay, XdRole.resolve(goneUuid))
        }
        // Merging away a protected role fails, and the role is still present afterwards.
        assertFailsWith<ConstraintsValidationException> { transaction { stay.merge(listOf(XdRole.developerRole!!), null, null, null) } }
        transaction { assertTrue(XdRole.developerRole!!.let { !it.isRemoved }) }
    }
}
