/*
 * Batches access-record updates and writes them in the background. saveAccess stores each action
 * under its entity's key and schedules the flush job on a single-thread processor after
 * flushDelayMillis. The job runs flush as root, which swaps out the pending map under the lock and
 * writes entries in transactions of at most packSize. The processor must be started by
 * startJobProcessor before queued jobs run.
 */
package jetbrains.jetpass.userManagement.accessLog

import java.util.concurrent.locks.ReentrantLock

import javax.annotation.PostConstruct
import javax.annotation.PreDestroy
import javax.inject.Inject

import jetbrains.exodus.core.execution.Job
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.HubPrincipalManager

import kotlin.concurrent.withLock

import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor

@Component("accessLogSaver")
@Scope("local")
open class AccessLogSaver @Inject constructor(val hubPrincipalManager: HubPrincipalManager) {
    private var itemsToSave = HashMap<AccessSaveAction.Key<*>, AccessSaveAction<*>>()
    private val lock = ReentrantLock()
    private val saveJob = PeriodicFlushJob()
    val jobProcessor = BeanContainerAwareSingleThreadDelegatingJobProcessor("JetPassAccessLogSaverProcessor")
    var packSize = 1024
    var flushDelayMillis = 1000

    @PostConstruct
    fun startJobProcessor() {
        jobProcessor.start()
    }

    @PreDestroy
    fun stopJobProcessor() {
        jobProcessor.finish()
    }

    fun saveAccess(action: AccessSaveAction<*>) {
        lock.withLock {
            // An action for an entity already pending replaces the older one, so only the latest
            // is written.
            itemsToSave[action.key] = action
        }
        jobProcessor.queueIn(saveJob, flushDelayMillis)
    }

    fun flush() {
        var current = lock.withLock {
            val swap = itemsToSave
            // Swapping the map keeps the lock short, so saveAccess is not blocked while entries
            // are written; the new map is sized to the old size, at least 16.
            itemsToSave = HashMap(maxOf(16, swap.size))
            swap
        }
        var iterator = current.entries.iterator()
        // Save in packs of packSize entries, one transaction per pack
        while(true) {
            // An empty map still opens one transaction that writes nothing before the loop breaks.
            legacyTransactional {
                var saved = 0
                // hasNext is checked before the counter, so nothing is skipped; with packSize
                // 1024, 2500 entries go in packs of 1024, 1024 and 452.
                while (iterator.hasNext() && saved++ < packSize) {
                    iterator.next().value.flush()
                }
            }
            if (!iterator.hasNext()) break
        }
    }

    private inner class PeriodicFlushJob : Job() {
        override fun getName(): String = "Flush user access"
        override fun execute() {
            hubPrincipalManager.runAsRoot { flush() }
        }
    }
}
