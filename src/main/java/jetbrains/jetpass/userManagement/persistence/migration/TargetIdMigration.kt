package jetbrains.jetpass.userManagement.persistence.migration

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent

object TargetIdMigration : (XdEvent) -> Unit {
    override fun invoke(event: XdEvent) {
        // Reads the raw targetUUID property by name; if it is missing, the migration fails instead
        // of leaving the event without a targetId.
        val targetId = PrimitiveAssociationSemantics.get(event.entity, "targetUUID", String::class.java, null) as String?

        if (targetId != null) {
            event.targetId = targetId
        } else {
            //fail fast
            throw RuntimeException("Unknown event: ${event.type}")
        }
    }
}
