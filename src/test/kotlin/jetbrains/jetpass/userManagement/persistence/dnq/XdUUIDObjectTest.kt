/*
 * Checks uuid resolution across deletes and merges. After a user is deleted or merged into a
 * successor, its old uuid resolves to that successor. Resolving the same id through another entity
 * type gives null. The successor's history prints one entry per absorbed id, as the action
 * followed by the old uuid, and a committed uuid cannot be reassigned.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.jetpass.ModuleTest

import kotlinx.dnq.query.toList

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class XdUUIDObjectTest : ModuleTest() {

    @Test
    fun `ids resolve by uuid or through the history of the right type, and never change`() {
        lateinit var first: XdUser
        lateinit var second: XdUser
        lateinit var third: XdUser
        transaction {
            first = XdUser.new("history-1")
            second = XdUser.new("history-2")
            third = XdUser.new("history-3")
        }
        // The uuids are read as plain strings while the users still exist, so they can still be
        // resolved after those users are removed.
        val ids = transaction { listOf(first.uuid, second.uuid) }
        transaction {
            assertEquals(first, XdUser.resolve(ids[0]))
            assertNull(XdUserGroup.resolve(ids[0]))
            first.delete(second, XdMergeAction.DELETE)
        }
        transaction { second.delete(third, XdMergeAction.MERGE) }
        transaction {
            // Both old ids now reach third. The first id was handed to second, and the history
            // below shows that both entries moved to third with the merge.
            assertEquals(listOf(third, third), ids.map { XdUser.resolve(it) })
            assertNull(XdProject.resolve(ids[0]))
            assertEquals(setOf("DELETE ${ids[0]}", "MERGE ${ids[1]}"), third.history.toList().map { it.toString() }.toSet())
        }
        val e = assertFailsWith<ConstraintsValidationException> { transaction { third.uuid = "changed" } }
        assertEquals("UUID change is not allowed", e.message)
    }
}
