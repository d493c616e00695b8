package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent

internal object DenormalizeEventAuthorUUIDAndTimestampApply2 : (XdEvent) -> Unit {
    override fun invoke(it: XdEvent) {
        // Only missing fields are filled, and each field is copied independently of the other.
        if (it._authorUUID == null && it.parent.author != null) {
            it._authorUUID = it.parent.author?.uuid
        }

        if (it.timestamp == null && it.parent.timestamp != null) {
            it.timestamp = it.parent.timestamp
        }
    }
}
