/*
 * Runs against a started module. Looking up a permanent token by its secret must record its access
 * time shortly afterwards. Queued saves for one token must keep the latest time, and a save for a
 * token deleted before the flush must be dropped without error.
 */
package jetbrains.jetpass.userManagement.accessLog

import jetbrains.jetpass.ModuleTest
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdPermanentToken

import org.joda.time.DateTime

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AccessLogSaverTest : ModuleTest() {
    private fun newToken(name: String) = transaction {
        // Each token gets its own new user of the same name. The pair holds the token and the
        // secret that generateSecret returns.
        XdPermanentToken.new(name, XdUser.new(name), listOf(XdRoots.rootService)).let { it to it.generateSecret() }
    }

    @Test
    fun `a found token gets its access time written a moment later, the latest access wins and removed entities are skipped`() {
        val (token, secret) = newToken("tokenowner")
        transaction { assertNull(token.lastAccessTime) }
        val before = DateTime.now()
        transaction { assertEquals(token, XdPermanentToken.find(secret)) }
        val deadline = System.currentTimeMillis() + 10_000
        // The write happens asynchronously, so the test polls every 100 ms for up to 10 s before
        // checking.
        while (transaction { token.lastAccessTime } == null && System.currentTimeMillis() < deadline) Thread.sleep(100)
        transaction { assertTrue(!assertNotNull(token.lastAccessTime).isBefore(before.millis)) }

        // Later saves wait for the job already queued a minute ahead, so flush() here writes them
        val saver = application.context.getBean("accessLogSaver") as AccessLogSaver
        val (removed, _) = newToken("removedowner")
        val latest = DateTime(2021, 1, 1, 0, 0)
        saver.flushDelayMillis = 60_000
        transaction {
            saver.saveAccess(PermanentTokenAccessSaveAction(token, DateTime(2020, 1, 1, 0, 0)))
            // There are two queued saves for the same token, and the stored value must be latest,
            // the later of the two times.
            saver.saveAccess(PermanentTokenAccessSaveAction(token, latest))
            saver.saveAccess(PermanentTokenAccessSaveAction(removed, latest))
        }
        transaction { removed.delete() }
        // removed is deleted before flush runs, so flush must skip its save rather than fail.
        saver.flush()
        transaction { assertEquals(latest.millis, token.lastAccessTime?.millis) }
    }
}
