/*
 * Turns one change of a project team into a sequence of events: the base handler's events for the
 * team, one event that presents the team as a user group, and one UPDATE per added or removed team
 * member. The file-level type descriptor tells the collector which team fields to report and under
 * which group field. Each group and member event is built with ignoredSince set to
 * APIVersion.NEW_TEAMS.
 */
package jetbrains.jetpass.userManagement.persistence.event

import jetbrains.exodus.database.TransientEntityChange
import jetbrains.jetpass.api.APIVersion
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEventType
import jetbrains.jetpass.userManagement.persistence.event.change.EventData
import jetbrains.jetpass.userManagement.persistence.event.change.IdEntityData
import jetbrains.jetpass.userManagement.persistence.event.change.LinkChangeData
import jetbrains.jetpass.userManagement.persistence.event.change.PropertyChangeData
import jetbrains.jetpass.userManagement.persistence.event.change.entityTypeId
import kotlinx.dnq.toXd
import kotlinx.dnq.util.dbName
import kotlinx.dnq.wrapper
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.userManagement.persistence.event.mapping.buildTypeDescriptor

/**
 * Maps team fields to UserGroup getters. The collector receives this descriptor, so it decides
 * which field changes reach the group event; history, groups and users are mapped to null.
 */
private val typeDescriptor = buildTypeDescriptor(XdProjectTeam, UserGroup::class) {
    map(XdProjectTeam::uuid, UserGroup::getId)
    map(XdProjectTeam::history, null)
    map(XdProjectTeam::roles, UserGroup::getProjectRoles)
    map(XdProjectTeam::groups, null)
    map(XdProjectTeam::users, null)
    // The group's users are taken from the team's transitive users, not its direct users.
    map(XdProjectTeam::transitiveUsers, UserGroup::getUsers)
}

/**
 * When a project team is changed, the change is also reported as a change of a group whose ID
 * is derived from the team UUID, and changes of the team members are reported as changes
 * of the users' group membership.
 */
class ProjectTeamEventHandler : UUIDObjectEventHandler() {

    override fun isApplicable(change: TransientEntityChange): Boolean {
        val entity = change.snapshotEntity
        return entity.wrapper is XdProjectTeam
    }

    override fun collectEventData(change: TransientEntityChange, collector: ChangesCollector): Sequence<EventData> {
        val team = change.getTarget<XdProjectTeam>()
        // Events for the team itself, produced by the base handler, come first in the returned
        // sequence.
        val teamEvents = super.collectEventData(change, collector)

        // The group event's target ID is derived from the team UUID, so it differs from the team's
        // own ID.
        val groupId = team.uuid.toGroupId()
        val groupEvents = collector.getFieldChanges(change, typeDescriptor, ignoredFields)
            .map {
                // A UUID change is rewritten so that both old and new values are group IDs,
                // matching targetId. A null side stays null. A transitiveUsers change is renamed
                // to the group's users field, and any other change passes through unchanged.
                if (it.fieldName == XdProjectTeam::uuid.dbName) {
                    val property = it as PropertyChangeData
                    PropertyChangeData(
                        fieldName = it.fieldName,
                        fieldType = it.fieldType,
                        oldValue = property.oldValue?.toString()?.let(String::toGroupId),
                        newValue = property.newValue?.toString()?.let(String::toGroupId)
                    )
                } else if (it.fieldName == XdProjectTeam::transitiveUsers.dbName) {
                    (it as LinkChangeData).copy(XdUserGroup::users.dbName)
                } else {
                    it
                }
            }
            .toList()
            .takeIf { it.isNotEmpty() }
            ?.let {
                // toList makes the mapped changes concrete so emptiness can be checked. With no
                // field changes, no group event is emitted at all.
                sequenceOf(EventData(
                    type = change.changeType.asEventType(),
                    targetType = XdUserGroup,
                    targetId = groupId,
                    target = team,
                    changes = it,
                    ignoredSince = APIVersion.NEW_TEAMS
                ))
            } ?: emptySequence()

        // Describes the group as users see it: the derived group ID, the team's presentation, the
        // UserGroup type ID and the team's own entity ID.
        val groupData = IdEntityData(
            id = groupId,
            presentation = team.presentation,
            typeId = XdUserGroup.entityTypeId,
            entityId = team.entityId
        )

        // Null when the transitive users link did not change; both sets below are then empty and
        // no member events are made.
        val userChanges = change.changedLinksDetaled?.get(XdProjectTeam::transitiveUsers.dbName)

        val addedUsers = userChanges?.addedEntities ?: emptySet()
        val removedUsers = userChanges?.removedEntities ?: emptySet()

        val addedUsersEvents = if (addedUsers.isNotEmpty()) {
            // One change list is built and shared by every added user's event.
            val addGroupChange = listOf(LinkChangeData.fromEntityData(
                fieldName = XdBaseUser::groups.dbName,
                fieldType = XdBaseUserGroup.entityType,
                removed = null,
                added = groupData
            ))
            // For example, with two added users and one removed user, this yields two UPDATE
            // events that add groupData and the branch below yields one that removes it.
            addedUsers.asSequence().map {
                EventData(
                    type = XdEventType.UPDATE,
                    target = it.toXd<XdUUIDObject>(),
                    changes = addGroupChange,
                    ignoredSince = APIVersion.NEW_TEAMS
                )
            }
        } else {
            emptySequence()
        }

        val removedUsersEvents = if (removedUsers.isNotEmpty()) {
            val removeGroupChange = listOf(LinkChangeData.fromEntityData(
                fieldName = XdBaseUser::groups.dbName,
                fieldType = XdBaseUserGroup.entityType,
                removed = groupData,
                added = null
            ))
            // Mirrors the added case, with groupData on the removed side of the groups link.
            removedUsers.asSequence().map {
                EventData(
                    type = XdEventType.UPDATE,
                    target = it.toXd<XdUUIDObject>(),
                    changes = removeGroupChange,
                    ignoredSince = APIVersion.NEW_TEAMS
                )
            }
        } else {
            emptySequence()
        }

        // Sequences are lazy, so the member events are only built when the caller iterates them.
        return teamEvents + groupEvents + addedUsersEvents + removedUsersEvents
    }
}
