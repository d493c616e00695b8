/*
 * Rebuilds a newest-first timeline of a service's version, release date and license name and key
 * by walking stored change events backwards from the current state. The two update readers take
 * events in descending id order and turn each relevant change into a snapshot of the values as
 * they stood before that event, using each change's old value. getHistory merges both lists by
 * timestamp, starting from a snapshot of the service as it is now. The service updates are read
 * first because their license ids decide which license events are read.
 */
package jetbrains.jetpass.userManagement.persistence.license

import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEventType
import jetbrains.jetpass.userManagement.persistence.event.change.IdEntityData
import jetbrains.jetpass.userManagement.persistence.event.change.LinkChangeData
import jetbrains.jetpass.userManagement.persistence.event.change.PropertyChangeData
import kotlinx.dnq.query.and
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.iterator
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.union
import mu.KLogging
import org.apache.commons.lang.StringUtils
import org.joda.time.DateTime

/**
 * One merged history entry; snapshotTimestamp orders the entries, while serviceTimestamp and
 * licenseTimestamp record when each half of the state was last taken from an event.
 */
class ServiceHistorySnapshot(
    val version: String?,
    val releaseDate: DateTime?,
    val serviceTimestamp: DateTime?,
    val snapshotTimestamp: DateTime?,
    val licenseName: String?,
    val licenseKey: String?,
    val licenseTimestamp: DateTime?
) {
    companion object : KLogging() {
        /**
         * Walks both update lists like a merge step, always taking the item with the later
         * timestamp. For example, with version 3.0 and license B now, a version change from 2.0 at
         * t3 and a name change from A at t2 give [now 3.0/B, t3 2.0/B, t2 2.0/B, t2 2.0/A].
         */
        fun getHistory(service: XdService): List<ServiceHistorySnapshot> {
            val relevantServiceUpdates = relevantServiceUpdates(service)
            logDebugItems("Service history:", relevantServiceUpdates)

            val relevantLicenseUpdates = relevantLicenseUpdates(service, relevantServiceUpdates)
            logDebugItems("License history:", relevantLicenseUpdates)

            val result = ArrayList<ServiceHistorySnapshot>()

            val serviceUpdateIter = relevantServiceUpdates.iterator()
            val licenseUpdateIter = relevantLicenseUpdates.iterator()

            // A null item marks that list as used up; the loop ends only when both are null.
            var nextServiceItem = if (serviceUpdateIter.hasNext()) serviceUpdateIter.next() else null
            var nextLicenseItem = if (licenseUpdateIter.hasNext()) licenseUpdateIter.next() else null

            // The first entry describes the present, so every timestamp is the current time.
            var currentState = ServiceHistorySnapshot(
                service.version,
                service.releaseDate,
                DateTime.now(),
                DateTime.now(),
                service.license?.licenseName,
                service.license?.licenseKey,
                DateTime.now()
            )

            result.add(currentState)

            while (true) {
                // On equal timestamps, or when the service item has no timestamp, the safe call
                // yields false and the license item is taken first.
                val addServiceSnapshot = if (nextServiceItem != null && nextLicenseItem != null)
                    nextServiceItem.timestamp?.isAfter(nextLicenseItem.timestamp) == true
                else if (nextServiceItem != null) true
                else if (nextLicenseItem != null) false
                else break

                if (addServiceSnapshot) {
                    // A service change replaces only version and release date; the license fields
                    // carry over from the entry before it.
                    currentState = ServiceHistorySnapshot(
                        nextServiceItem?.version,
                        nextServiceItem?.releaseDate,
                        nextServiceItem?.timestamp,
                        nextServiceItem?.timestamp,
                        currentState.licenseName,
                        currentState.licenseKey,
                        currentState.licenseTimestamp
                    )
                    nextServiceItem = if (serviceUpdateIter.hasNext()) serviceUpdateIter.next() else null
                    result.add(currentState)
                } else {
                    // This extra entry keeps the old license but is stamped at the license event
                    // time, so the timeline shows where that license period ends before the older
                    // license begins.
                    result.add(
                        ServiceHistorySnapshot(
                            currentState.version,
                            currentState.releaseDate,
                            currentState.serviceTimestamp,
                            nextLicenseItem?.timestamp,
                            currentState.licenseName,
                            currentState.licenseKey,
                            currentState.licenseTimestamp
                        )
                    )
                    // The older license values take effect from the event time, which also becomes
                    // licenseTimestamp.
                    currentState = ServiceHistorySnapshot(
                        currentState.version,
                        currentState.releaseDate,
                        currentState.serviceTimestamp,
                        nextLicenseItem?.timestamp,
                        nextLicenseItem?.name,
                        nextLicenseItem?.key,
                        nextLicenseItem?.timestamp
                    )
                    result.add(currentState)
                    nextLicenseItem = if (licenseUpdateIter.hasNext()) licenseUpdateIter.next() else null
                }
            }
            return result
        }

        /**
         * Each returned snapshot holds the state before its event, so the list runs from newest to
         * oldest. An event that touches none of the tracked fields adds nothing.
         */
        fun relevantServiceUpdates(service: XdService): List<ServiceSnapshot> {
            // Creation events are left out, so the oldest state reached is the one right after the
            // service was created.
            val eventQuery = XdEvent.query(
                (XdEvent::targetId eq service.uuid) and
                        (XdEvent::type ne XdEventType.CREATE)
            ).sortedBy(XdEvent::id, asc = false)
            val result = ArrayList<ServiceSnapshot>()
            var currentVersion = service.version
            var currentReleaseDate = service.releaseDate
            var currentLicenseID = service.license?.uuid
            // Seed holding the current values; fields not changed by an event are copied forward
            // from it.
            var nextServiceSnapshot = ServiceSnapshot(currentVersion, currentReleaseDate, currentLicenseID, DateTime.now())
            for (event in eventQuery) {
                var versionChanged = false
                var releaseDateChanged = false
                var licenseIDChanged = false
                var newVersion: String? = null
                var newReleaseDate: DateTime? = null
                var newLicenseID: String? = null
                for (change in event.apiChanges) {
                    when (change) {
                        is PropertyChangeData -> {
                            when (change.fieldName) {
                                "version" -> {
                                    versionChanged = true
                                    // oldValue is the value before the change, which is the state
                                    // that held earlier in time.
                                    newVersion = change.oldValue as String?
                                }
                                "releaseDate" -> {
                                    releaseDateChanged = true
                                    // The release date is stored as epoch milliseconds here, so it
                                    // is wrapped back into a DateTime.
                                    newReleaseDate = (change.oldValue as Long?)?.let { DateTime(it) }
                                }
                            }
                        }
                        is LinkChangeData -> {
                            when (change.fieldName) {
                                "license" -> {
                                    licenseIDChanged = true
                                    // The first removed link target is the license the service
                                    // pointed to before the event; if none was removed the id
                                    // becomes null.
                                    newLicenseID = (change.removed.firstOrNull() as? IdEntityData)?.id
                                }
                            }
                        }
                    }
                }
                // Only changes to the tracked fields produce a snapshot.
                if (versionChanged || releaseDateChanged || licenseIDChanged) {
                    nextServiceSnapshot = ServiceSnapshot(
                        if (versionChanged) newVersion else nextServiceSnapshot.version,
                        if (releaseDateChanged) newReleaseDate else nextServiceSnapshot.releaseDate,
                        if (licenseIDChanged) newLicenseID else nextServiceSnapshot.oldLicenseID,
                        event.timestamp
                    )
                    result.add(nextServiceSnapshot)
                }
            }
            return result
        }

        /**
         * Collects license events for every license the service has pointed to, past or present,
         * and rebuilds the name and key before each change.
         */
        fun relevantLicenseUpdates(
            service: XdService,
            serviceSnapshots: List<ServiceSnapshot>
        ): List<LicenseSnapshot> {
            val oldLicenseIDs = serviceSnapshots.asSequence().map { it.oldLicenseID }
            val newLicenseID = sequenceOf(service.license?.uuid)
            // distinct keeps a license that was linked more than once from being queried twice.
            val licenseIDs = (oldLicenseIDs + newLicenseID).distinct()

            // Starting the union from an empty query keeps the fold valid when there is one id,
            // and the final sort puts events from all licenses into one newest-first order.
            val eventQuery = licenseIDs.map {
                XdEvent.query(XdEvent::targetId eq it)
            }.fold(XdEvent.emptyQuery()) { acc, queue ->
                acc.union(queue)
            }.sortedBy(XdEvent::id, asc = false)

            val result = ArrayList<LicenseSnapshot>()
            // Starts from the current license's name and key, which may both be null if no license
            // is linked.
            var nextLicenseSnapshot = LicenseSnapshot(
                service.license?.licenseName,
                service.license?.licenseKey,
                DateTime.now()
            )

            for (event in eventQuery) {
                var nameChanged = false
                var keyChanged = false
                var newName: String? = null
                var newKey: String? = null
                for (change in event.apiChanges) {
                    when (change) {
                        is PropertyChangeData -> {
                            when (change.fieldName) {
                                "licenseName" -> {
                                    nameChanged = true
                                    newName = change.oldValue as String?
                                }
                                "licenseKey" -> {
                                    keyChanged = true
                                    newKey = change.oldValue as String?
                                }
                            }
                        }
                    }
                }
                // Events changing neither name nor key are skipped, just as in
                // relevantServiceUpdates.
                if (nameChanged || keyChanged) {
                    nextLicenseSnapshot = LicenseSnapshot(
                        if (nameChanged) newName else nextLicenseSnapshot.name,
                        if (keyChanged) newKey else nextLicenseSnapshot.key,
                        event.timestamp?.let { DateTime(it) }
                    )
                    result.add(nextLicenseSnapshot)
                }
            }
            return result
        }

        /**
         * The message lambda is only built when debug logging is on, so joining the items costs
         * nothing otherwise.
         */
        fun logDebugItems(title: String, items: Iterable<Any>) {
            logger.debug {
                "\n$title\n" + items.joinToString("\n") { "\t * $it" }
            }
        }
    }

    /**
     * Falls back to the entry's own timestamp when no release date is recorded.
     */
    fun getReleaseDateWithFallback(): DateTime? {
        return releaseDate ?: snapshotTimestamp
    }

    override fun toString(): String {
        // The timestamps suffix is dropped only when both are null.
        val timestamps = if (serviceTimestamp == null && licenseTimestamp == null) {
            ""
        } else {
            "license\\service: ${String.format("%1\$13s", licenseTimestamp)} \\ ${String.format("%1\$13s", serviceTimestamp)}"
        }
        // Fixed widths (13, 35, 30) right-align the columns in the debug output, and only the
        // first 10 characters of the key are shown.
        return "[${String.format("%1\$13s", snapshotTimestamp)}]" +
                String.format("%1\$35s", "$licenseName/${StringUtils.substring(licenseKey, 0, 10)}") +
                ", released: ${String.format("%1\$30s", releaseDate?.toDate())}" +
                ", version: $version" +
                "\t\t $timestamps"
    }

    /**
     * Service state before one event; oldLicenseID is the license id linked at that point.
     */
    class ServiceSnapshot(
        val version: String?,
        val releaseDate: DateTime?,
        val oldLicenseID: String?,
        val timestamp: DateTime?
    ) {
        override fun toString(): String {
            return "Version: $version | Release Date: $releaseDate | Old License ID: $oldLicenseID | " +
                    "Timestamp: ${timestamp?.millis}"
        }
    }

    /**
     * License name and key before one event.
     */
    class LicenseSnapshot(val name: String?, val key: String?, val timestamp: DateTime?) {
        override fun toString(): String {
            // %.30s cuts the key to at most 30 characters.
            return String.format("Name: $name | Key: %.30s | Timestamp: $timestamp", key)
        }
    }
}
