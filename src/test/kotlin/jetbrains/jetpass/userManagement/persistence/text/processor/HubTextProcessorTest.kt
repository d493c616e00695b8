/*
 * Tests HubTextProcessor, which stores name tokens in an index property of entities and finds
 * entities by that index. The index is written at flush, so each check runs in a transaction after
 * the one that changed the names.
 */
package jetbrains.jetpass.userManagement.persistence.text.processor

import jetbrains.jetpass.ModuleTest
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup

import kotlinx.dnq.query.toList

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class HubTextProcessorTest : ModuleTest() {
    /**
     * Calls HubTextProcessor.get() on every use instead of keeping one instance.
     */
    private val processor get() = HubTextProcessor.get()

    /**
     * Names of the user groups found for a query, matching tokens by prefix unless told otherwise.
     */
    private fun groups(query: String, matchPrefix: Boolean = true) =
            processor.find(XdUserGroup, query, matchPrefix).toList().map { it.name }

    @Test
    fun `a flush indexes names lowercased under their targets, and a rename replaces the old tokens`() {
        val group = transaction { XdUserGroup.new("Alpha Beta") }
        // The project's name is expected in the index of its team, not of the project.
        val project = transaction { XdProject.new(null, "TXP", "Zeta Project") }
        val user = transaction { XdUser.new("j.doe", "John Doe") }
        transaction {
            // Tokens are split on spaces and lowercased, and the index also holds MARKER.
            assertEquals(setOf("alpha", "beta", HubTextProcessor.MARKER), group.getTextIndex().toSet())
            assertTrue(project.team.getTextIndex().toSet().containsAll(setOf("zeta", "project")))
            assertTrue(user.getTextIndex().toSet().containsAll(setOf("john", "doe")))
            // Renamed in the same transaction; the next one shows "beta" gone and "gamma" added.
            group.name = "Alpha Gamma"
        }
        transaction { assertEquals(setOf("alpha", "gamma", HubTextProcessor.MARKER), group.getTextIndex().toSet()) }
    }

    @Test
    fun `find ANDs the query tokens by prefix or exactly, and a blank query finds nothing`() {
        transaction { XdUserGroup.new("Delta Echo"); XdUserGroup.new("Delta Foxtrot") }
        transaction {
            // Prefix "delt" matches both groups, while "delt ech" needs both tokens, so only one
            // group passes.
            assertEquals(setOf("Delta Echo", "Delta Foxtrot"), groups("delt").toSet())
            assertEquals(listOf("Delta Echo"), groups("delt ech"))
            assertEquals(listOf("Delta Echo"), groups("delta echo", false))
            // Exact mode needs whole tokens, so "delt" finds nothing; a query of only whitespace
            // finds nothing either.
            assertTrue(groups("delt", false).isEmpty())
            assertTrue(groups(" \t ").isEmpty())
        }
    }

    @Test
    fun `a rebuild restores a lost index`() {
        val group = transaction { XdUserGroup.new("Hotel India") }
        // Deleting the index property on the raw entity makes a lost index.
        transaction { group.entity.deleteProperty(HubTextProcessor.TEXT_INDEX_PROPERTY_NAME) }
        transaction { assertFalse("hotel" in group.getTextIndex()) }
        // Rebuilding by XdBaseUserGroup outside any transaction restores the index of an
        // XdUserGroup, and find works again.
        processor.rebuildIndex(XdBaseUserGroup)
        transaction {
            assertEquals(setOf("hotel", "india", HubTextProcessor.MARKER), group.getTextIndex().toSet())
            assertEquals(listOf("Hotel India"), groups("hotel"))
        }
    }
}
