/*
 * Reads the stored server start time, stops the application, notes the clock and starts a new
 * application on the same data directory. The old start time must precede that moment, and the new
 * one must lie between it and now.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.jetpass.ModuleTest
import jetbrains.jetpass.service.api.JetPassApplication

import org.junit.jupiter.api.Test

import kotlin.test.assertTrue

class XdMetricsTest : ModuleTest() {

    @Test
    fun `each start records the server start time`() {
        val first = transaction { XdMetrics.instance.serverStartTime }
        application.stop()
        val restarted = System.currentTimeMillis()
        // The later transaction reads through this restarted application.
        application = JetPassApplication(application.dataDirectory).start()
        val second = transaction { XdMetrics.instance.serverStartTime }
        assertTrue(first < restarted && second >= restarted && second <= System.currentTimeMillis())
    }
}
