/*
 * Checks how a service's default roles become real roles. For a trusted service, a role with the
 * default's key appears holding the default's permissions, and system-admin holds every
 * permission, including one from the root service. resetPermissions(service) restores only that
 * service's permissions and keeps foreign ones; defaultRole.reset() pushes the default's
 * permissions onto the role; resetPermissions() with no argument also drops foreign permissions.
 * For an untrusted service, no role appears until the trusted flag is set and committed.
 */
package jetbrains.jetpass.userManagement.persistence

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.jetpass.ModuleTest
import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.toList

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RoleResetUtilTest : ModuleTest() {

    /**
     * Looks a role up by key, giving null when none exists; the untrusted-service test relies on
     * that null.
     */
    private fun role(key: String) = XdRole.all().firstOrNull(XdRole::key eq key)

    /**
     * Creates a permission owned by this service, named after its key; the owning service decides
     * which reset touches it.
     */
    private fun XdService.permission(key: String) = XdPermission.new(key).also { it.name = key; it.service = this }

    @Test
    fun `a trusted service makes its default roles, resets swap only its own permissions, and the ultimate role gets all`() {
        lateinit var service: XdService
        lateinit var defaultRole: XdDefaultRole
        lateinit var read: XdPermission
        lateinit var write: XdPermission
        transaction {
            service = XdService.new("reset-svc", "Reset Service").apply { trusted = true }
            read = service.permission("reset-read")
            write = service.permission("reset-write")
            defaultRole = XdDefaultRole.new(service, "reset-role", "Reset Role").apply { permissions.add(read) }
        }
        // A permission of the root service, fetched in its own transaction, stands in as one that
        // reset-svc does not own.
        val other = transaction { XdRoots.rootService.permissions.toList().first() }
        transaction {
            val role = assertNotNull(role("reset-role"))
            assertEquals(setOf(read), role.permissions.toList().toSet())
            assertTrue(role("system-admin")!!.permissions.toList().containsAll(listOf(read, write, other)))
            role.permissions.add(write)
            role.permissions.add(other)
            // Trace: the role holds read, write and other; the reset for reset-svc drops write,
            // which its default lacks, and keeps other, which belongs to another service.
            role.resetPermissions(service)
            assertEquals(setOf(read, other), role.permissions.toList().toSet())
            defaultRole.permissions.add(write)
            // The default now lists read and write, so reset puts write back onto the role while
            // other still stays.
            defaultRole.reset()
            assertEquals(setOf(read, write, other), role.permissions.toList().toSet())
            // With no service given, the reset also drops other, leaving exactly the default's
            // read and write.
            role.resetPermissions()
            assertEquals(setOf(read, write), role.permissions.toList().toSet())
        }
        // A second default role with the same key for the same service fails the transaction with
        // a constraints error.
        assertFailsWith<ConstraintsValidationException> { transaction { XdDefaultRole.new(service, "reset-role", "Again") } }
    }

    @Test
    fun `an untrusted service makes no roles until it is trusted`() {
        lateinit var service: XdService
        transaction {
            service = XdService.new("untrusted-svc", "Untrusted Service")
            XdDefaultRole.new(service, "untrusted-role", "Untrusted Role").permissions.add(service.permission("untrusted-read"))
        }
        transaction {
            assertNull(role("untrusted-role"))
            // The role is looked up only in the next transaction, after trusting the service has
            // been committed.
            service.trusted = true
        }
        transaction { assertEquals(listOf("untrusted-read"), role("untrusted-role")!!.permissions.toList().map { it.key }) }
    }
}
