package jetbrains.jetpass.userManagement.persistence.event

import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.jetpass.dnq.TransientStoreSessionAdapter
import jetbrains.jetpass.userManagement.persistence.event.change.DataSet

import org.joda.time.DateTime

/**
 * Writes the history of changes: at each flush, the event data of the handlers that apply to each
 * changed entity go into one data set, saved in the same flush.
 */
class HistoryListener(private val typeDescriptorManager: EventTypeDescriptorManager) : TransientStoreSessionAdapter() {
    /**
     * For each change, events are added in this list's order.
     */
    private val handlers = listOf(UUIDObjectEventHandler(), ProjectEventHandler(), ProjectTeamEventHandler(),
            HistoryUUIDEventHandler(), JPAvatarEventHandler(), JPContactEventHandler(), JPDefaultRoleEventHandler(),
            JPSshPublicKeyEventHandler(), JPUserProfileEventHandler(), JPVCSUserNameEventHandler(),
            PermanentTokenEventHandler(), EndUserAgreementEventHandler(), EndUserAgreementConsentEventHandler())

    override fun beforeFlushBeforeConstraints(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {
        // Every event of one flush shares this one timestamp.
        val dataSet = DataSet(DateTime.now(), null)
        for (change in changedEntities) {
            // Several handlers may apply to the same change, and each adds its own events.
            handlers.filter { it.isApplicable(change) }.forEach { dataSet.addEvents(it.handle(change, typeDescriptorManager).asIterable()) }
        }
        // This is saved on every flush, including one where no handler applied.
        dataSet.save()
    }
}
