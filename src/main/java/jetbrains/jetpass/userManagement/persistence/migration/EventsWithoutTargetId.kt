package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.isDefined

/**
 * Scans every event in memory and keeps those whose targetId is undefined.
 */
object EventsWithoutTargetId : () -> Iterable<XdEvent> {
    override fun invoke(): Iterable<XdEvent> {
        return XdEvent.all()
            .asSequence()
            .filterNot { it.isDefined(XdEvent::targetId) }
            .asIterable()
    }
}
