/*
 * Checks that module start-up leaves exactly one entity of each singleton type and links the roots
 * to each other. The root service is trusted, is its own host service and has a license. The
 * all-users group's resource sits in the global project, which has a team. Repeated access to the
 * trust store singleton does not create a second entity. The root service's trusted flag cannot be
 * changed, and the all-users group cannot be deleted.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.jetpass.ModuleTest
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEventIDGenerator

import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.size

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class XdRootsTest : ModuleTest() {
    @Test
    fun `the start creates each singleton once, linked as the roots expect`() {
        transaction {
            val types: List<XdEntityType<*>> = listOf(XdRootService, XdAllUsersGroup, XdGlobalProject, XdGuestUser, XdEventIDGenerator, XdMetrics,
                    XdPublicSettings, XdInternalSettings, XdThrottlingSettings, XdJabberSettings, XdImportSettings, XdBackupSettings,
                    XdSMTPSettings, XdClientCertAuthSettings)
            // The entity type name is passed as the assertion message, so a failure names the type
            // that does not have exactly one entity.
            types.forEach { assertEquals(1, it.all().size(), it.entityType) }
            val root = XdRoots.rootService
            assertTrue(root.trusted)
            assertEquals<XdService>(root, root.hostService)
            assertNotNull(root.license)
            assertEquals(XdRoots.globalProject, XdRoots.rootUserGroup.resource.project)
            assertNotNull(XdRoots.globalProject.team)
            // Reading `instance` twice gives the same entity, and the next transaction confirms
            // that only one trust store exists.
            assertEquals(XdTrustStore.instance, XdTrustStore.instance)
        }
        transaction { assertEquals(1, XdTrustStore.all().size()) }
        assertFailsWith<ConstraintsValidationException> { transaction { XdRoots.rootService.trusted = false } }
        // Any failure counts here, and the following check shows the group survived.
        assertFails { transaction { XdRoots.rootUserGroup.delete() } }
        transaction { assertEquals(1, XdAllUsersGroup.all().size()) }
    }
}
