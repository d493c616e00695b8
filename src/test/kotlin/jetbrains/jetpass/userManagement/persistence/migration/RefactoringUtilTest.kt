/*
 * Tests two migration helpers in the module's test application. The first is doUnit, which applies
 * an action to each entity of a query that the action itself makes shrink, flushing in packs. The
 * second is NormalizeServiceRedirectURIs.normalizeUris, which rewrites redirect URIs relative to a
 * base URL. Flushes are counted by a session listener added to the HubEventsMultiplexer bean and
 * removed in finally, so it never outlives the test.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import java.time.Duration

import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.jetpass.ModuleTest
import jetbrains.jetpass.dnq.HubEventsMultiplexer
import jetbrains.jetpass.dnq.TransientStoreSessionAdapter
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup

import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import kotlinx.dnq.query.startsWith

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertTimeoutPreemptively
import kotlin.test.assertEquals
import kotlin.test.assertNull

class RefactoringUtilTest : ModuleTest() {
    @Test
    fun `doUnit works through a shrinking query in packs until it is empty`() {
        // All 450 groups match the "Pack " prefix, and renaming one to "Done Pack ..." drops it
        // from the query, so the loop can only end once every group has been renamed.
        transaction { (1..450).forEach { XdUserGroup.new("Pack $it") } }
        var calls = 0
        var flushes = 0
        val counter = object : TransientStoreSessionAdapter() {
            override fun flushed(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) { flushes++ }
        }
        val multiplexer = application.context.getBean(HubEventsMultiplexer::class.java)
        multiplexer.addTransientStoreSessionListener(counter)
        try {
            // Bounds the run in case the query never empties and doUnit keeps looping.
            assertTimeoutPreemptively(Duration.ofSeconds(60)) {
                transaction {
                    doUnit("Renamed %d group(s) in %d ms", { XdUserGroup.query(XdUserGroup::name.startsWith("Pack ")) }) {
                        calls++
                        it.name = "Done " + it.name
                    }
                    // Checked inside the transaction: 450 entities take three flushes, so the work
                    // is flushed pack by pack before the transaction ends.
                    assertEquals(3, flushes)
                }
            }
        } finally {
            multiplexer.removeTransientStoreSessionListener(counter)
        }
        assertEquals(450, calls)
        transaction { assertEquals(450, XdUserGroup.query(XdUserGroup::name.startsWith("Done Pack ")).size()) }
    }

    @Test
    fun `normalizeUris makes redirects relative to a base URL, or gives up`() {
        val result = NormalizeServiceRedirectURIs.normalizeUris("http://h/app", listOf("http://h/app/", "http://other/x/"))!!
        assertEquals(listOf("http://other/x/"), result.baseURLs.toList())
        assertEquals(listOf("./"), result.redirectURIs.toList())
        // A redirect below the base that is not the base itself is expected to make normalizeUris
        // give up with null.
        assertNull(NormalizeServiceRedirectURIs.normalizeUris("http://h/app", listOf("http://h/app/callback")))
    }
}
