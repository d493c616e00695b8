/*
 * Deletes audit events aimed at user-details entity types when their only changes are to
 * last-access fields, using two background jobs. start queues a collecting job with 60000 ms as
 * its delay. That job loads, for each user-details subtype, every event for that type, then queues
 * a clearing job that receives the lists. The clearing job deletes in transactions of up to
 * PACK_SIZE events and re-queues itself until all are processed, then calls onFinish once.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.env.ReadonlyTransactionException
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import jetbrains.jetpass.userManagement.userJob.UserJob
import jetbrains.jetpass.userManagement.userJob.UserJobProcessor
import kotlinx.dnq.query.toList
import mu.KLogging
import kotlin.math.min

object ClearAuthEvents : KLogging() {

    private val userJobProcessor: UserJobProcessor by SpringUtils.bean()

    fun start(onFinish : () -> Unit) {
        userJobProcessor.queueIn(CollectAuthEventsJob(onFinish), 60000)
    }


    class CollectAuthEventsJob(private val onFinish : () -> Unit) : UserJob(CollectAuthEventsJob::class.java.name) {
        private val transientEntityStore by SpringUtils.bean<TransientEntityStore>()

        /**
         * If the model metadata or the entity metadata is missing, this is empty; the clearing job
         * then gets total 0 and calls onFinish on its first run.
         */
        private val userDetailsPersistentClasses: Collection<String>
            get() = transientEntityStore.modelMetaData?.getEntityMetaData(XdBaseUserDetails.entityType)?.allSubTypes
                    ?: emptyList()

        /**
         * Heap in use now; the before/after difference is rough, since garbage collection can run
         * between the two readings.
         */
        private val allocatedMemory get() = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()

        override fun execute() {
            logger.info { "Collecting auth audit events to wipe..." }
            val memoryBefore = allocatedMemory
            val start = System.currentTimeMillis()
            // Each subtype is read in its own transaction, and result keeps one list per subtype,
            // which get() later treats as one sequence.
            val result = userDetailsPersistentClasses.map { className ->
                legacyTransactional {
                    XdEvent.getEventsForTargetType(listOf(className)).toList()
                }
            }
            val spentTime = System.currentTimeMillis() - start
            logger.info {
                "Collected auth audit events to wipe." +
                        " It took ${allocatedMemory - memoryBefore} bytes, and ${spentTime}ms"
            }
            // The time spent collecting becomes the delay before the first wipe batch.
            userJobProcessor.queueIn(ClearAuthEventsJob(result, onFinish), spentTime)
        }
    }

    class ClearAuthEventsJob(
        val events: List<List<XdEvent>>,
        private val onFinish : () -> Unit
    ) : UserJob(ClearAuthEventsJob::class.java.name) {

        private var progress = 0
        /**
         * Fixed at construction, so progress counts positions in the combined lists whether or not
         * an event was deleted.
         */
        private var total: Int = events.sumBy { it.size }
        private var spentTime: Long = 0
        private val lastAccessProps = setOf("lastAccessTime", "lastAccessAddress", "lastAccessUserAgent")

        override fun execute() {
            logger.info { "Wiping next $PACK_SIZE of $total auth audit events..." }
            val start = System.currentTimeMillis()
            // Example: progress 200 and total 250 give nextPortion 250, a final batch of 50.
            val nextPortion = min(progress + PACK_SIZE, total)
            val checkpoint = progress
            try {
                legacyTransactional {
                    while (progress < nextPortion) {
                        get(progress).let { event ->
                            // only events that changed nothing but last-access fields are wiped
                            if (event.apiChanges.all { change -> lastAccessProps.contains(change.fieldName) }) {
                                event.delete()
                            }
                        }
                        progress++
                        checkCancelled()
                    }
                }
            } catch (ex: ReadonlyTransactionException) {
                // The batch did not commit, so progress returns to where the batch began and the
                // same events are tried again on the next run, because progress stays below total.
                progress = checkpoint
                logger.warn(ex) { "Failed to commit a batch of changes as the database in the read-only state." }
            }
            val time = System.currentTimeMillis() - start
            spentTime += time

            logger.info { "Wiped $progress of $total auth audit events so far. It took ${spentTime}ms already" }

            if (progress < total) {
                logger.info { "Reschedule next audit event wipe in ${time}ms" }
                // Re-queues this same instance so progress and spentTime carry over; the delay
                // equals the last batch's duration.
                userJobProcessor.queueIn(this, time)
            } else {
                onFinish()
                logger.info { "Finished with the auth audit events wipe" }
            }
        }

        // index into the concatenation of all event lists
        private operator fun get(i: Int): XdEvent {
            // Example: lists of sizes 3 and 5 with i = 4 skip the first list (j becomes 1) and
            // return the second list's element 1; an i at or past total throws.
            var j = i
            events.forEach {
                if (j < it.size) {
                    return it[j]
                } else {
                    j -= it.size
                }
            }
            throw NoSuchElementException()
        }

        companion object {
            private const val PACK_SIZE = 100
        }
    }
}
