/*
 * Checks the project rules of the persistence layer, using `lateinit` variables to carry entities
 * across separate transactions. Data is set up in one transaction and checked in the next, so the
 * checks see what was committed. The tests cover a new project's team and owner, the protections
 * on the global project, and how resources relate to services and projects. They also cover
 * merging projects. Refusals are expected as `ConstraintsValidationException` from a failed
 * transaction, and the `refused` helper also checks the message text.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.jetpass.ModuleTest

import kotlinx.dnq.query.contains
import kotlinx.dnq.query.toList

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class XdProjectTest : ModuleTest() {
    /**
     * This is a getter, so `XdRoots.globalProject` is read again inside whichever transaction uses
     * it.
     */
    private val global get() = XdRoots.globalProject

    /**
     * Runs the block in its own transaction and requires a constraint failure whose message
     * contains the given text. The message is also passed on, so a failed check shows the actual
     * text.
     */
    private fun refused(message: String, block: () -> Unit) {
        val e = assertFailsWith<ConstraintsValidationException> { transaction { block() } }
        assertTrue(e.message!!.contains(message), e.message)
    }

    @Test
    fun `a project gets a team with the developer role, its owner becomes project admin, and a rename moves a group aside`() {
        lateinit var project: XdProject
        lateinit var first: XdUser
        lateinit var second: XdUser
        lateinit var group: XdUserGroup
        transaction {
            first = XdUser.new("owner-1")
            second = XdUser.new("owner-2")
            group = XdUserGroup.new("Renamed Team")
            // Setting the owner at creation is what later makes that user a project admin and a
            // team member.
            project = XdProject.new(null, "OWN", "Owned").apply { owner = first }
        }
        transaction {
            val admin = assertNotNull(XdRole.projectAdminRole)
            assertTrue(project.team.hasRole(assertNotNull(XdRole.developerRole)))
            // The team also resolves from its own uuid with "_team" appended.
            assertEquals(project.team, XdProjectTeam.resolve(project.team.uuid + "_team"))
            assertTrue(first.hasRole(admin, project) && first in project.team.users)
            assertTrue(project.getIconURI()!!.startsWith("data:image/svg+xml"))
            // The owner change and the rename are made together and checked in the next
            // transaction.
            project.owner = second
            project.name = "Renamed"
        }
        transaction {
            val admin = XdRole.projectAdminRole!!
            // The previous owner loses the project admin grant, and the new owner gains it and
            // joins the team.
            assertFalse(first.hasRole(admin, project))
            assertTrue(second.hasRole(admin, project) && second in project.team.users)
            // The rename to "Renamed" makes the team want the name "Renamed Team". The existing
            // group with that name is renamed by appending " Group".
            assertEquals("Renamed Team Group", group.name)
        }
    }

    @Test
    fun `the Global project and its team refuse changes, and its grants reach every project`() {
        // Each `refused` call runs in its own transaction, so one rolled-back change does not
        // affect the next.
        refused("Unable to archive global project") { global.archived = true }
        refused("Cannot change key of global project") { global.key = "OTHER" }
        refused("is not destroyable") { global.delete() }
        refused("Adding users to global project team is not allowed") { global.team.users.add(XdUser.new("global-user")) }
        refused("Granting project roles to global project team is not allowed") { global.team.addRole(global, XdRole.new("global-role", "Global Role")) }

        transaction {
            val user = XdUser.new("global-grant")
            val grant = user.addRole(global, XdRole.new("everywhere", "Everywhere"))
            // A grant on the global project shows up in the transitive project roles of a project
            // created afterwards.
            assertTrue(grant in XdProject.new(null, "ANY", "Any").transitiveProjectRoles)
        }
    }

    @Test
    fun `resources fall back to Global, keep their keys unique per service and keep their project from deletion`() {
        lateinit var resource: XdResource
        lateinit var project: XdProject
        lateinit var service: XdService
        // Sets the key, name and service that each resource needs. The key is also used as the
        // name.
        fun newResource(key: String, on: XdService) = XdResource.new().apply { this.key = key; name = key; this.service = on }
        transaction {
            project = XdProject.new(null, "RES", "With Resource")
            service = XdService.new("res-svc", "Resource Service").apply { homeUrl = "http://svc.local/app" }
            resource = newResource("res-1", service).apply { homeUrl = "resources/1" }
        }
        transaction {
            // A resource created without a project falls back to the global project.
            assertEquals(XdRoots.globalProject, resource.project)
            assertEquals("http://svc.local/app/resources/1", resource.absoluteHomeURL)
            // The same key is accepted on a different service, so keys only have to be unique
            // within one service.
            newResource("res-1", XdRoots.rootService)
            resource.project = project
        }
        // Once the resource is attached to it, the project cannot be deleted.
        assertFailsWith<ConstraintsValidationException> { transaction { project.delete() } }
        assertFailsWith<ConstraintsValidationException> { transaction { newResource("res-1", service) } }
        // The home URL must parse as a URI.
        assertFailsWith<ConstraintsValidationException> { transaction { resource.homeUrl = "not a uri" } }
    }

    @Test
    fun `a merge moves resources, grants, team members and history to the staying project`() {
        lateinit var stay: XdProject
        lateinit var gone: XdProject
        lateinit var user: XdUser
        lateinit var role: XdRole
        lateinit var resource: XdResource
        lateinit var ids: List<String>
        transaction {
            stay = XdProject.new(null, "STAY", "Staying")
            gone = XdProject.new(null, "GONE", "Gone")
            user = XdUser.new("project-merge-user")
            role = XdRole.new("project-merge-role", "Project Merge Role")
            user.addRole(gone, role)
            gone.team.users.add(user)
            resource = XdResource.new().apply { key = "merged-res"; name = "Merged"; service = XdRoots.rootService; project = gone }
            ids = listOf(gone.uuid, gone.team.uuid)
        }
        // With these arguments the merge replaces the name, keeps the key "STAY" and archives the
        // staying project.
        transaction { stay.merge(listOf(gone), "", "Merged Project", null, true, null) }
        transaction {
            assertEquals(stay, resource.project)
            assertTrue(user.hasRole(role, stay) && user in stay.team.users)
            assertEquals(listOf("Merged Project", "STAY"), listOf(stay.name, stay.key))
            assertTrue(stay.archived)
            // The removed project's uuid and its team's uuid now resolve to the staying project
            // and its team.
            assertEquals(stay, XdProject.resolve(ids[0]))
            assertEquals(stay.team, XdProjectTeam.resolve(ids[1]))
            assertNull(XdProject.all().toList().firstOrNull { it.key == "GONE" })
        }
    }
}
