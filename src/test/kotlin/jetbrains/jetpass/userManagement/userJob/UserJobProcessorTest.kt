/*
 * Tests UserJobProcessor against a fresh JetPassApplication per test, with a temp data directory
 * that is started in BeforeEach and stopped and deleted in AfterEach. LatchJob counts its runs and
 * opens latches when it starts and finishes. Its execute loops until a release latch opens,
 * calling checkCancelled every 10 ms, so a test can hold a job running or cancel it.
 */
package jetbrains.jetpass.userManagement.userJob

import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import jetbrains.jetpass.service.api.JetPassApplication

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class UserJobProcessorTest {
    private lateinit var application: JetPassApplication
    private lateinit var processor: UserJobProcessor

    @BeforeEach
    fun start() {
        application = JetPassApplication(Files.createTempDirectory("jetpass").toFile()).start()
        processor = application.context.getBean("userJobProcessor") as UserJobProcessor
    }

    @AfterEach
    fun stop() {
        application.stop()
        application.dataDirectory.deleteRecursively()
    }

    /**
     * The default release latch has count 0, so it is already open and such a job returns at once.
     */
    private class LatchJob(id: String, val release: CountDownLatch = CountDownLatch(0)) : UserJob(id) {
        val runs = AtomicInteger()
        val started = CountDownLatch(1)
        val finished = CountDownLatch(1)

        // Registered once queued, so it runs after the processor's own finish handler
        fun queueIn(processor: UserJobProcessor) = processor.queueUserJob(this).also {
            // Opens `finished`, which the tests wait on before checking the processor's state.
            registerJobFinishedHandler { finished.countDown() }
        }

        override fun execute() {
            runs.incrementAndGet()
            started.countDown()
            // Each wait lasts up to 10 ms and returns true once released; checkCancelled in
            // between is where a cancel takes effect.
            while (!release.await(10, TimeUnit.MILLISECONDS)) {
                checkCancelled()
            }
        }
    }

    @Test
    fun `a queued job runs once and a job with the same id is not queued again`() {
        val release = CountDownLatch(1)
        val first = LatchJob("job", release)
        assertSame(first, first.queueIn(processor))
        // Waits for the start so that the next queue call meets a running job.
        assertTrue(first.started.await(5, TimeUnit.SECONDS))
        val second = LatchJob("job")
        // A job with an id already queued is not taken; the queued one comes back.
        assertSame(first, processor.queueUserJob(second))
        assertSame(first, processor.getUserJob("job"))
        release.countDown()
        assertTrue(first.finished.await(5, TimeUnit.SECONDS))
        // Once finished, the job is gone from the processor and ran only once.
        assertNull(processor.getUserJob("job"))
        assertEquals(1, first.runs.get())
        assertEquals(0, second.runs.get())
    }

    @Test
    fun `cancel stops a running job at its next check`() {
        // This release latch is never opened, so only cancel can end the job.
        val job = LatchJob("endless", CountDownLatch(1))
        job.queueIn(processor)
        assertTrue(job.started.await(5, TimeUnit.SECONDS))
        job.cancel()
        assertTrue(job.finished.await(5, TimeUnit.SECONDS))
        assertNull(processor.getUserJob("endless"))
    }
}
