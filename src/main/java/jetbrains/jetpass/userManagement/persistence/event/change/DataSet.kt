/*
 * Collects the event data of one commit, keyed by entity id and ignoredSince version so that
 * repeated events on one entity merge into one, then saves them as a single persisted bundle. The
 * owner's descriptor and the commit time are shared by the bundle and each of its events. toString
 * gives a readable summary of the pending events.
 */
package jetbrains.jetpass.userManagement.persistence.event.change

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.LinkedHashMap
import java.util.TimeZone

import jetbrains.jetpass.api.APIVersion
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEventType
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdPersistentEventBundle

import org.joda.time.DateTime

class DataSet(private val commitTime: DateTime?, private val owner: EventOwner?) {
    /**
     * LinkedHashMap keeps first-insertion order, which save and toString follow within each event
     * type.
     */
    private val id2data: MutableMap<Pair<String, APIVersion?>, EventData> = LinkedHashMap<Pair<String, APIVersion?>, EventData>()

    fun addEvent(event: EventData) {
        val id = Pair(event.fullId, event.ignoredSince)
        // The earlier event absorbs the newer one, and the entry keeps its first position.
        id2data[id] = id2data[id]?.let { old ->
            old.merge(event)
        } ?: event
    }

    fun addEvents(events: Iterable<EventData>) {
        for (event in events) {
            addEvent(event)
        }
    }

    fun save() {
        // An empty set creates no bundle at all.
        if (!isEmpty) {
            val author = owner?.createDescriptor()
            val bundle = XdPersistentEventBundle.new(author, commitTime)
            val eventsByType = id2data.values.groupBy { it.type }
            // Events are added as all creates, then updates, then removes; events of any other
            // type are not saved.
            for (eventType in arrayOf(XdEventType.CREATE, XdEventType.UPDATE, XdEventType.REMOVE)) {
                for (event in eventsByType[eventType].orEmpty()) {
                    bundle.events.add(event.createEvent(author, commitTime))
                }
            }
        }
    }

    val isEmpty: Boolean
        get() = id2data.isEmpty();

    override fun toString(): String {
        val builder = StringBuilder()
        if (!isEmpty) {
            builder.append("Update by ").append(owner).append(" @").append(if (commitTime != null) commitTime.formatDate() else null)
            for (event in id2data.values) {
                builder.append('\n')
                event.print(builder, 1)
            }
        } else {
            builder.append("No changes produced")
        }
        return builder.toString()
    }

    /**
     * The default time zone is applied, so the same instant prints differently on hosts with
     * different zone settings.
     */
    fun DateTime.formatDate(): String {
        val format: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
        format.setTimeZone(TimeZone.getDefault())
        return format.format(this.toDate())
    }


}
