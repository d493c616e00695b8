/*
 * Checks the migration container: reapplying a migration, two data-fixing migrations, and the
 * order and failure handling of applyAll. reapply clears a migration's applied mark so that the
 * next applyAll runs it again on the current data. The last test temporarily adds test migrations
 * to the container, sets a plugged migration, and restores the container's list in a finally
 * block.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import java.io.ByteArrayInputStream

import jetbrains.jetpass.ModuleTest
import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

private val applied = mutableListOf<String>()

private class First : MigrationImpl() {
    override fun apply() { applied += shortName }
}

private class Plugged : PluggedMigrationImpl() {
    override fun apply() { applied += shortName }
}

/**
 * Creates a group before throwing, so that the test can check the failed migration's changes were
 * not kept.
 */
private class Failing : MigrationImpl() {
    override fun apply() {
        applied += shortName
        XdUserGroup.new("Never Kept")
        throw IllegalStateException("broken")
    }
}

class MigrationContainerTest : ModuleTest() {
    /**
     * A getter, so the container bean is fetched from the application context on each use.
     */
    private val container get() = application.context.getBean("jetPassMigrationContainer") as MigrationContainer

    @Test
    fun `a reapplied migration runs again on the data it finds`() {
        val group = transaction { XdUserGroup.new("Lima") }
        // The home URL is cleared in its own committed transaction so that the reapplied migration
        // finds it empty.
        transaction { group.resource.homeUrl = null }
        transaction { assertNull(group.resource.homeUrl) }
        val name = FixUserGroupResourceHomeURL::class.java.name
        assertTrue(container.isApplied(name))
        container.reapply(name)
        assertFalse(container.isApplied(name))
        container.applyAll()
        assertTrue(container.isApplied(name))
        // Running the migration again restores the home URL as "groups/" followed by the group's
        // uuid.
        transaction { assertEquals("groups/${group.uuid}", group.resource.homeUrl) }
    }

    @Test
    fun `the login fix skips a suffix already taken, and the trust store move drops an entry with no certificate`() {
        // "Bob" and "bob" clash on login. Since "bob1" is already taken, the fix renames "bob" to
        // "bob2" and leaves the other two alone.
        val users = transaction { listOf("Bob", "bob", "bob1").map { XdUser.new(it) } }
        transaction { XdCertificate.new().apply { name = "orphan"; certificate = ByteArrayInputStream(byteArrayOf(1)) } }
        container.reapply(EmptyAndNotUniqueLoginFix::class.java.name)
        container.reapply(MoveTrustStoreCertificateDataToTrustStoreEntry::class.java.name)
        container.applyAll()
        transaction {
            assertEquals(listOf("Bob", "bob2", "bob1"), users.map { it.login })
            // The trust store migration is expected to leave no certificate record named "orphan"
            // behind.
            assertTrue(XdCertificate.query(XdCertificate::name eq "orphan").isEmpty)
        }
    }

    @Test
    fun `plugged migrations follow their previous one, and the first failure stops the rest and keeps nothing of it`() {
        // The original list is kept so that the finally block can restore it and run applyAll
        // again for later tests.
        val original = container.migrations
        val first = First()
        try {
            // "after" comes after Failing and is set apart from the other First instance by its
            // name, so the test can see that nothing after the failure runs.
            container.migrations = original + listOf(first, Failing(), First().apply { name = "after" })
            // The plugged migration names First as its previous migration, and the recorded order
            // shows it runs right after First.
            container.pluggedMigrations = listOf(Plugged().apply { previousMigration = first })
            val error = assertFailsWith<RuntimeException> { container.applyAll() }
            assertTrue(error.message!!.startsWith("Fail on jetPass migration!"))
            // The recorded order First, Plugged, Failing shows the plugged migration inserted
            // right after First and the run stopping at the failure.
            assertEquals(listOf("First", "Plugged", "Failing"), applied)
            assertTrue(container.isApplied(First::class.java.name) && container.isApplied(Plugged::class.java.name))
            assertFalse(container.isApplied(Failing::class.java.name) || container.isApplied("after"))
            // The group created inside the failing migration is not found afterwards, so that
            // migration's changes were rolled back.
            transaction { assertTrue(XdUserGroup.query(XdUserGroup::name eq "Never Kept").isEmpty) }
        } finally {
            container.migrations = original
            container.pluggedMigrations = emptyList()
            container.applyAll()
        }
    }
}
