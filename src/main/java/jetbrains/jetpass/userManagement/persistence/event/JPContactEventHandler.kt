/*
 * Turns a change to a contact entity into update events on the entities that hold that contact.
 * collectEventData first gathers the contact's field changes, skipping ignoredFields. It then
 * finds which profile slot and which user-details slot point at this contact and uses those slots'
 * database names to build nested scalar aggregation data. An owner whose slots do not match the
 * contact gets no event, so a change can produce zero, one or two events.
 */
package jetbrains.jetpass.userManagement.persistence.event

import jetbrains.exodus.database.TransientEntityChange
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEventType
import jetbrains.jetpass.userManagement.persistence.event.change.AggregationChangeData
import jetbrains.jetpass.userManagement.persistence.event.change.EventData
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.wrapper
import kotlin.sequences.Sequence

class JPContactEventHandler : EventHandler() {
    override fun isApplicable(change: TransientEntityChange): Boolean = change.snapshotEntity.wrapper is XdContact

    // A contact change is reported as an update of the owning user's profile and of the user details holding it
    override fun collectEventData(change: TransientEntityChange, collector: ChangesCollector): Sequence<EventData> {
        val contact = change.getTarget<XdContact>()
        val contactChanges = collector.getFieldChanges(change, ignoredFields)
        // If every changed field is in ignoredFields, it returns here, so no empty update is
        // emitted and the owners are never looked up.
        if (!contactChanges.any()) {
            return emptySequence()
        }

        val profile = contact.user.profile
        // This is null when the contact is not the profile's email, unverifiedEmail or jabber, and
        // then no user event is built.
        val userProfileEvent = profile.getProfileFieldName(contact)?.let {
            val profileAggregationData = AggregationChangeData.scalar(it, contact, contactChanges)
            // The nesting runs user, then profile, then contact, so a consumer sees the change
            // under the user's profile field and then the matching profile field.
            val userAggregationData = AggregationChangeData.scalar(XdUser::profile.getDBName(XdUser), profile, listOf(profileAggregationData))
            EventData(XdEventType.UPDATE, contact.user, listOf(userAggregationData))
        }

        // A contact with no details yields a null here, which skips the details event.
        val details = contact.details
        val userDetailsEvent =
            details?.getUserDetailsFieldName(contact)?.let { detailsField ->
                val aggregationData = AggregationChangeData.scalar(detailsField, contact, contactChanges)
                EventData(XdEventType.UPDATE, details, listOf(aggregationData))
            }

        // filterNotNull drops the events that could not be built, and the user event, when
        // present, comes before the details event.
        return sequenceOf(userProfileEvent).plus(sequenceOf(userDetailsEvent)).filterNotNull()
    }

    /**
     * The when checks the slots in order by equality, and the first one that holds this contact
     * supplies the name.
     */
    private fun XdProfile.getProfileFieldName(contact: XdContact) = when (contact) {
        this.email -> XdProfile::email.getDBName(XdProfile)
        this.unverifiedEmail -> XdProfile::unverifiedEmail.getDBName(XdProfile)
        this.jabber -> XdProfile::jabber.getDBName(XdProfile)
        else -> null
    }

    private fun XdBaseUserDetails.getUserDetailsFieldName(contact: XdContact) = when (contact) {
        this.email -> XdBaseUserDetails::email.getDBName(XdBaseUserDetails)
        // This name is a fixed string and is not taken from getDBName.
        this.jabber -> "jabber"
        else -> null
    }
}
