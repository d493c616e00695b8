package jetbrains.jetpass.service.api

import org.springframework.stereotype.Component

/**
 * Who acts: a user (id is its uuid) or, with a null id, the system itself.
 */
class HubPrincipal(val id: String?, val name: String)

/**
 * Keeps the principal of each thread. A thread has none unless it runs inside runAsRoot.
 */
@Component("hubPrincipalManager")
class HubPrincipalManager {
    companion object {
        /** The principal of runAsRoot: the system, which is no user. */
        val ROOT = HubPrincipal(null, "root")
    }

    /**
     * One value per thread; a principal set on one thread is never seen by another.
     */
    private val principal = ThreadLocal<HubPrincipal?>()

    // Callers read it both as a property and as getCurrentPrincipal(), so both are declared.
    val currentPrincipal: HubPrincipal?
        @JvmName("currentPrincipal") get() = principal.get()

    fun getCurrentPrincipal(): HubPrincipal? = principal.get()

    /**
     * Runs the block as root on this thread; the previous principal is back afterwards, also when
     * the block throws.
     */
    fun <T> runAsRoot(block: () -> T): T {
        val previous = principal.get()
        principal.set(ROOT)
        try {
            return block()
        } finally {
            // With no previous principal the entry is removed, not set to null, so a pooled thread
            // keeps no value.
            if (previous == null) principal.remove() else principal.set(previous)
        }
    }
}
