/*
 * Runs large data migrations in packs so one session never holds every change at once. Each loop
 * calls the supplied query or process again, handles at most one pack, flushes the current
 * transient session and logs a running total, stopping only when a pack comes back empty. Because
 * the query is re-run from the start every time, the handler must make each item stop matching
 * (for example, delete it), or the same items come back in every pack.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import com.jetbrains.teamsys.dnq.database.TransientSessionImpl
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import mu.KLogging
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.take
import kotlinx.dnq.query.toList

/**
 * Same as RefactoringUtil.doUnit with a query, but takes an XdQuery; message receives the running
 * total, then this pack's elapsed milliseconds. With 450 matching items that are deleted, packs
 * are 200, 200, 50, then empty, logging 200, 400 and 450.
 */
fun <XD: XdEntity> doUnit(message: String, query: () -> XdQuery<out XD>, each: (XD) -> Unit) {
    val packSize = RefactoringUtil.DEFAULT_PACK_SIZE
    var processed = 0
    do {
        var time = System.currentTimeMillis();
        val pack = query().take(packSize).toList()
        val inc = pack.size
        // An empty pack is the only exit from the loop.
        if (inc <= 0) return
        pack.forEach(each)
        // Flushing stores this pack's changes, so the next query() no longer returns the items
        // just handled.
        DnqUtils.getCurrentTransientSession().flush()
        time = System.currentTimeMillis() - time;
        processed += inc
        RefactoringUtil.logger.info {
            message.format(processed, time)
        }
    } while (true)
}

/**
 * A small utility for implementing large refactoring operations in packs,
 * flushing the current transient session after each pack.
 * Method [RefactoringUtil.doUnit] will throw exception if there is no current transient session.
 */
object RefactoringUtil: KLogging() {
    val DEFAULT_PACK_SIZE = 200

    /**
     * process reports how many items it handled; processed lets it page by offset, and message
     * only receives the running total.
     */
    private fun doUnit(process: (processed: Int, packSize: Int) -> Int, message: String, packSize: Int) {
        var processed = 0
        do {
            val inc = process(processed, packSize)
            if (inc <= 0) return
            DnqUtils.getCurrentTransientSession().flush()
            processed += inc
            logger.info { message.format(processed)}
        } while (true)
    }
    @Suppress("LoopToCallChain")
    fun <T> doUnitWithQuery(query: () -> Iterable<T>, each: (T) -> Unit, message: String, packSize: Int) {
        var processed = 0
        do {
            var time = System.currentTimeMillis()
            // The lambda always returns true, so count both runs each on every taken item and
            // counts them.
            val inc = query().take(packSize).count {
                each(it)
                true
            }
            if (inc <= 0) return
            DnqUtils.getCurrentTransientSession().flush()
            time = System.currentTimeMillis() - time
            processed += inc
            logger.info {
                message.format(processed, time)
            }
        } while (true)
    }
    fun doUnit(message: String, process: (processed: Int, packSize: Int) -> Int): Unit =
            doUnit(process, message, DEFAULT_PACK_SIZE)
    fun <T> doUnit(query: () -> Iterable<T>, each: (T) -> Unit, message: String = "Processed %d unit(s)") =
            doUnitWithQuery(query, each, message, DEFAULT_PACK_SIZE)

    /** Runs an empty change in the current transient session to force a transaction upgrade. */
    fun forceTxnUpgrade() {
        (DnqUtils.getCurrentTransientSession() as TransientSessionImpl).addChangeAndRun { false }
    }
}
