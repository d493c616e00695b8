// Stand-in for the web framework's job processor: one worker thread that runs queued jobs with the bean
// container of the thread that started it. Only what this project calls.
package webr.framework.controller

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.core.execution.JobProcessorExceptionHandler

open class BeanContainerAwareSingleThreadDelegatingJobProcessor(val name: String) {
    var exceptionHandler: JobProcessorExceptionHandler? = null
    private var executor: ScheduledThreadPoolExecutor? = null
    // A job waiting here is not queued twice
    private val pending = HashSet<Job>()

    open fun start() {
        val container = WebLocalScope.getContainer()
        executor = ScheduledThreadPoolExecutor(1) { task ->
            Thread({
                WebLocalScope.setLocalBeanContainer(container)
                task.run()
            }, name).apply { isDaemon = true }
        }.apply { executeExistingDelayedTasksAfterShutdownPolicy = false }
    }

    open fun finish() {
        executor?.apply {
            shutdown()
            awaitTermination(1, TimeUnit.MINUTES)
        }
    }

    fun queue(job: Job): Boolean = queueIn(job, 0)

    fun queueIn(job: Job, millis: Number): Boolean {
        synchronized(pending) {
            if (!pending.add(job)) return false
        }
        executor!!.schedule({
            synchronized(pending) { pending.remove(job) }
            job.process(this, exceptionHandler)
        }, millis.toLong(), TimeUnit.MILLISECONDS)
        return true
    }
}
