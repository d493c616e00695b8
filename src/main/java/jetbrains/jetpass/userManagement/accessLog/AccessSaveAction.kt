/*
 * Base for deferred access writes: keys compare by entity, so AccessLogSaver keeps one pending
 * action per entity, and flush skips entities removed after queueing.
 */
package jetbrains.jetpass.userManagement.accessLog

import kotlinx.dnq.XdEntity

abstract class AccessSaveAction<XD : XdEntity>(val xd: XD) {
    val key: Key<XD> get() = Key(xd)

    fun flush() {
        if (!xd.isRemoved) {
            saveAccess()
        }
    }

    abstract fun saveAccess()

    class Key<XD : XdEntity>(val xd: XD) {
        override fun hashCode(): Int {
            return xd.hashCode()
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Key<*>) return false
            return xd == other.xd
        }
    }
}
