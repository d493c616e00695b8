/*
 * The first test builds a user's rows linking them to dashboards and checks that getOrCreate
 * reuses an existing row. It shows that normalizeOrder renumbers ordinals densely while giving the
 * named row its slot, that a second permission or row for the same pair fails, and that deleting
 * the owner removes the dashboards. The second test checks that a widget's key is stored trimmed
 * and unique, and that its application names are cleaned line by line.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.jetpass.ModuleTest

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.first
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertTrue

class XdDashboardTest : ModuleTest() {
    private fun owner() = XdUser.query(XdUser::login eq "dash-owner").first()
    private fun dashboard(name: String) = XdDashboard.query(XdDashboard::name eq name).first()

    @Test
    fun `dashboards get one row per user, dense ordinals, one permission per principal, and go with their owner`() {
        transaction {
            val owner = XdUser.new("dash-owner")
            val a = XdUserDashboard.getOrCreate(owner, XdDashboard.new("a", owner, "{}"), false)
            // The same user and dashboard give back the existing row, not a second one.
            assertEquals(a, XdUserDashboard.getOrCreate(owner, a.reference, true))
            val b = XdUserDashboard.getOrCreate(owner, XdDashboard.new("b", owner, "{}"), false)
            // c is inserted at ordinal 1, colliding with b.
            val c = XdUserDashboard.new(owner, XdDashboard.new("c", owner, "{}"), true, 1)
            assertEquals(listOf(0, 1), listOf(a.ordinal, b.ordinal))
            // Trace: with c kept at 1, a stays at 0 and b moves to 2.
            XdUserDashboard.normalizeOrder(owner, c)
            assertEquals(listOf(0, 2, 1), listOf(a.ordinal, b.ordinal, c.ordinal))
            c.ordinal = 9
            // With c at 9 the gap is closed: a, b and c become 0, 1 and 2 in their order.
            XdUserDashboard.normalizeOrder(owner, c)
            assertEquals(listOf(0, 1, 2), listOf(a.ordinal, b.ordinal, c.ordinal))
            XdDashboardPermission.new(a.reference, owner, XdDashboardPermission.EDIT)
        }
        // The owner already has a permission on dashboard a, so adding another fails the
        // transaction.
        assertFails { transaction { XdDashboardPermission.new(dashboard("a"), owner(), "READ") } }
        // A second row for the same user and dashboard fails too.
        assertFails { transaction { XdUserDashboard.new(owner(), dashboard("a"), false, 5) } }
        // Deleting the owner takes the owner's dashboards with it, as the next lookup by name
        // shows.
        transaction { owner().delete() }
        transaction { assertTrue(XdDashboard.query(XdDashboard::name eq "a").isEmpty) }
    }

    @Test
    fun `widgets keep a unique trimmed key and their application names and capabilities`() {
        // Fills key, version, manifest and archive for a widget with the given key.
        fun widget(key: String) = XdWidget.new().apply {
            this.key = key
            version = "1"
            manifest = "{}"
            archive = byteArrayOf(1).inputStream()
        }
        transaction {
            val widget = widget(" w1 ")
            // Example: ["a\nb", " c ", ""] becomes ["a b", "c"]: the newline turns into a space,
            // outer spaces are trimmed and the blank entry is dropped.
            widget.applicationNames = listOf("a\nb", " c ", "")
            widget.capabilities = listOf("x", "y")
            assertEquals(listOf("a b", "c"), widget.applicationNames.toList())
            assertEquals(listOf("x", "y"), widget.capabilities.toList())
        }
        // The key was stored trimmed, so "w1" finds the widget created as " w1 ".
        transaction { assertEquals(listOf("a b", "c"), XdWidget.query(XdWidget::key eq "w1").first().applicationNames.toList()) }
        // A second widget whose key equals the stored one fails.
        assertFails { transaction { widget("w1") } }
    }
}
