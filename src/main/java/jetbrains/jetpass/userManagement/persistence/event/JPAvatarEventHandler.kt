/*
 * Turns any add, update or removal of an avatar into one update event on the avatar's user. The
 * collector's field changes, with ignored fields skipped, are joined by a synthesized picture URL
 * change. The combined list is nested as the profile's avatar change inside the user's profile
 * change.
 */
package jetbrains.jetpass.userManagement.persistence.event

import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.jetpass.userManagement.persistence.dnq.XdAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdDataAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEventType
import jetbrains.jetpass.userManagement.persistence.event.change.AggregationChangeData
import jetbrains.jetpass.userManagement.persistence.event.change.EventData
import jetbrains.jetpass.userManagement.persistence.event.change.PropertyChangeData
import kotlinx.dnq.toXd
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.wrapper

class JPAvatarEventHandler : EventHandler() {

    override fun isApplicable(change : TransientEntityChange) = change.snapshotEntity.wrapper is XdAvatar

    override fun collectEventData(change: TransientEntityChange, collector: ChangesCollector): Sequence<EventData> {
        val target = change.getTarget<XdAvatar>()
        // Because the URL change is added here, a change in avatar data alone is enough to emit an
        // event.
        val avatarChanges = collector.getFieldChanges(change, ignoredFields).asSequence() + synthesizeAvatarUrlChange(change)

        return when {
            // Nothing is emitted when neither source reports a change.
            avatarChanges.any() -> {
                val genericChange = AggregationChangeData.scalar(XdProfile::avatar.getDBName(), target, avatarChanges.toList())
                // The result has the shape user -> profile -> avatar -> [field changes, pictureUrl
                // change].
                sequenceOf(EventData(XdEventType.UPDATE, target.user, listOf(AggregationChangeData.scalar(XdUser::profile.getDBName(), target.user.profile, listOf(genericChange)))))
            }
            else -> emptySequence()
        }
    }

    private fun synthesizeAvatarUrlChange(change: TransientEntityChange): Sequence<PropertyChangeData> {
        val oldAvatar = when {
            // An added avatar has no earlier state, so old is null. A removed one has no current
            // state, so new is null.
            change.changeType != EntityChangeType.ADD -> change.snapshotEntity.toXd<XdAvatar>()
            else -> null
        }
        val newAvatar = when {
            change.changeType != EntityChangeType.REMOVE -> change.transientEntity.toXd<XdAvatar>()
            else -> null
        }

        val oldAvatarData = oldAvatar?.getAvatarData()
        val newAvatarData = newAvatar?.getAvatarData()
        // Data avatars compare by their data and other avatars by getAvatarURL(null, null). A
        // replacement that gives equal data or an equal URL adds no URL change.
        return if (oldAvatarData != newAvatarData) {
            // Dropping the first three characters and lowering the first letter gives
            // "pictureUrl".
            val field = "getPictureUrl".substring(3).decapitalize()
            val propertyChange = PropertyChangeData(field, String::class.simpleName, oldAvatarData.getAvatarDataPresentation(), newAvatarData.getAvatarDataPresentation())
            sequenceOf(propertyChange)
        } else {
            emptySequence()
        }
    }

    /**
     * For a data avatar the raw data is compared; for any other avatar, its URL.
     */
    private fun XdAvatar.getAvatarData() = if (this is XdDataAvatar) this.data else this.getAvatarURL(null, null)


    /**
     * Strings pass through as they are, other non-null data becomes "***", and null stays null, so
     * non-string data never enters the event.
     */
    private fun Any?.getAvatarDataPresentation() = this?.let { if (this is String) this else "***" }
}
