/*
 * Queues user jobs on the delegating processor while keeping at most one entry per id in a map.
 * queueUserJob adds the job to the map before queuing it, and the shared finish handler removes it
 * when the job ends, so getUserJob sees a job from queueing until it finishes. start and finish
 * are tied to the bean lifecycle, and job exceptions are only logged.
 */
package jetbrains.jetpass.userManagement.userJob

import java.util.concurrent.ConcurrentHashMap

import javax.annotation.PostConstruct
import javax.annotation.PreDestroy

import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.core.execution.JobHandler
import jetbrains.exodus.core.execution.JobProcessorExceptionHandler

import mu.KLogging

import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor

@Component("userJobProcessor")
@Scope("local")
open class UserJobProcessor : BeanContainerAwareSingleThreadDelegatingJobProcessor("UserJobProcessor") {
    /**
     * Keyed by job id; putIfAbsent keeps the first job for an id until its finish handler removes
     * it.
     */
    private val queued = ConcurrentHashMap<String, UserJob>()
    private val jobFinishHandler: JobHandler
    companion object: KLogging()

    init {
        /**
         * The cast assumes only UserJob instances reach this handler through queueUserJob; removal
         * frees the id for a new job.
         */
        jobFinishHandler = object : JobHandler {
            override fun handle(job: Job) {
                val userJob = job as UserJob
                queued.remove(userJob.id)
                logger.debug { "Finished user job ${userJob.id} execution" }
            }
        }

        /**
         * Exceptions from a job are logged with its name and not rethrown here.
         */
        exceptionHandler = JobProcessorExceptionHandler { _, job, t ->
            logger.error(t) { "Exception while processing user job [${job.name}]" }
        }
    }

    @PostConstruct
    override fun start() {
        super.start()
    }

    @PreDestroy
    override fun finish() {
        super.finish()
    }

    // Returns the already queued job with the same id, if there is one
    open fun queueUserJob(userJob: UserJob): UserJob =
            (queued.putIfAbsent(userJob.id, userJob)
                    ?.also { logger.debug { "User job ${userJob.id} is already in a queue" } }
                    ?: run {
                        // Registered before queue so that a job that finishes at once still gets
                        // removed from the map.
                        userJob.registerJobFinishedHandler(jobFinishHandler)
                        queue(userJob)
                        logger.debug { "Queued user job ${userJob.id}" }
                        userJob
                    })

    /**
     * Returns null once the job has finished and been removed.
     */
    fun getUserJob(id: String): UserJob? {
        val result = queued.get(id)
        if (result != null) {
            logger.debug { "Got user job $id from queue" }
        } else {
            logger.debug { "Didn't find user job $id" }
        }
        return result
    }
}
