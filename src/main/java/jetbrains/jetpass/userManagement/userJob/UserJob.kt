/*
 * Base for id-named jobs: cancel only sets a volatile flag, and the job's own code must call
 * checkCancelled or the token to throw CancellationException.
 */
package jetbrains.jetpass.userManagement.userJob

import java.util.concurrent.CancellationException

import jetbrains.exodus.core.execution.Job

abstract class UserJob(val id: String) : Job() {
    /**
     * Volatile so a cancel from another thread is seen by the running job.
     */
    @Volatile
    private var canceled = false

    fun cancel() {
        canceled = true
    }

    @Throws(CancellationException::class)
    protected fun checkCancelled() {
        if (canceled) {
            throw CancellationException()
        }
    }

    protected val cancellationToken: CancellationToken
        get() = CancellationToken { checkCancelled() }

    /**
     * Two user jobs match when their ids are equal, whatever their class.
     */
    open fun isEqualTo(job: Job?): Boolean {
        if (this === job) return true
        if (job !is UserJob) return false

        return id == job.id
    }

    override fun getName(): String = id

    override fun toString(): String = name
}
