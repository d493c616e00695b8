/*
 * Fills targetId from the raw targetUUID property for events that lack it, through
 * RefactoringUtil.doUnit, which takes the events, then the action, then the message.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.isDefined

/**
 * Copies the old targetUUID property of every event without a targetId into targetId.
 */
class ConvertTargetUUID2TargetId : MigrationImpl() {
    override fun apply() {
        RefactoringUtil.doUnit(EventsWithoutTargetId, TargetIdMigration, "Set target id of %d event(s) in %d ms")
    }
}

/**
 * Whether targetId is defined is tested per event in memory, over a sequence of all events.
 */
object EventsWithoutTargetId : () -> Iterable<XdEvent> {
    override fun invoke(): Iterable<XdEvent> {
        return XdEvent.all()
            .asSequence()
            .filterNot { it.isDefined(XdEvent::targetId) }
            .asIterable()
    }
}

object TargetIdMigration : (XdEvent) -> Unit {
    override fun invoke(event: XdEvent) {
        // targetUUID is read by name from the entity as a String, with null as the default.
        val targetId = PrimitiveAssociationSemantics.get(event.entity, "targetUUID", String::class.java, null)

        if (targetId != null) {
            event.targetId = targetId
        } else {
            //fail fast
            throw RuntimeException("Unknown event: ${event.type}")
        }
    }
}
