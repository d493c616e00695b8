/*
 * Builds events for project changes and, when a project's name changes, adds an event for the
 * project's team group. The inherited UUID handling produces the project events first. Their name
 * changes are copied as group name changes with " Team" appended, and one group event tagged
 * NEW_TEAMS is added after them.
 */
package jetbrains.jetpass.userManagement.persistence.event

import jetbrains.exodus.database.TransientEntityChange
import jetbrains.jetpass.api.APIVersion
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import jetbrains.jetpass.userManagement.persistence.event.change.EventData
import jetbrains.jetpass.userManagement.persistence.event.change.PropertyChangeData
import kotlinx.dnq.wrapper
import kotlinx.dnq.util.dbName

/**
 * Derives the team group's event id, so team uuid "abc" becomes "abc_team".
 */
internal fun String.toGroupId() = this + "_team"

class ProjectEventHandler : UUIDObjectEventHandler() {

    override fun isApplicable(change: TransientEntityChange): Boolean =
        change.snapshotEntity.wrapper is XdProject

    override fun collectEventData(change: TransientEntityChange, collector: ChangesCollector): Sequence<EventData> {
        val project: XdProject = change.getTarget()

        // For example, renaming "Alpha" to "Beta" gives a group name change from "Alpha Team" to
        // "Beta Team", and a null side stays null.
        val projectEvents: Sequence<EventData> = super.collectEventData(change, collector)

        // A project's name change is reported as a name change of its team group as well
        val groupChanges = projectEvents.flatMap { event ->
            event.changes.asSequence()
                .filter { change ->
                    change.fieldName == XdProject::name.dbName
                }
                .map { change ->
                    PropertyChangeData(
                        XdUserGroup::name.dbName,
                        change.fieldType,
                        oldValue = (change as PropertyChangeData).oldValue?.let { "$it Team" },
                        newValue = change.newValue?.let { "$it Team" }
                    )
                }
        }.toList()

        // The group event is added only when some project name change was found. The changes were
        // collected into a list so that this check and the event use one pass.
        return if (groupChanges.isNotEmpty()) {
            val groupId: String = project.team.uuid.toGroupId()
            val groupEvent: Sequence<EventData> = sequenceOf(
                EventData(
                    change.changeType.asEventType(),
                    XdUserGroup,
                    groupId,
                    project.team,
                    groupChanges,
                    APIVersion.NEW_TEAMS
                )
            )
            projectEvents + groupEvent
        } else {
            projectEvents
        }
    }
}
