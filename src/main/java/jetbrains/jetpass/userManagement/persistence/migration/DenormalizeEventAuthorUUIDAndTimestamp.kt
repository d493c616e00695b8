package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdPersistentEventBundle
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.not
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query

/**
 * Copies the author uuid and the timestamp of the event bundle onto each of its events that lacks them.
 */
class DenormalizeEventAuthorUUIDAndTimestamp : MigrationImpl() {
    override fun apply() {
        // This call takes the source, then the action, then the format.
        RefactoringUtil.doUnit(EventsMissingAuthorOrTimestamp, CopyAuthorAndTimestampFromBundle, "Denormalized %d event(s) in %d ms")
    }
}

internal object EventsMissingAuthorOrTimestamp : () -> Iterable<XdEvent> {
    // Events lacking an author UUID or timestamp that their parent bundle can provide
    override fun invoke(): Iterable<XdEvent> {
        // Each branch pairs a null field on the event with a non-null field on the parent, so
        // events whose parent lacks both are never selected.
        return XdEvent.query(
            (XdEvent::_authorUUID eq null)
                .and(not(XdEvent::parent.matches(XdPersistentEventBundle::author eq null)))
                .or((XdEvent::timestamp eq null)
                        .and(not(XdEvent::parent.matches(XdPersistentEventBundle::timestamp eq null))))
        ).asSequence().asIterable()
    }
}

/**
 * For example, an event missing only its author, whose bundle has an author but no timestamp, gets
 * just the author.
 */
internal object CopyAuthorAndTimestampFromBundle : (XdEvent) -> Unit {
    override fun invoke(event: XdEvent) {
        // Only missing fields are filled, and each field is copied independently of the other.
        if (event._authorUUID == null && event.parent.author != null) {
            // The author is read again through a safe call, so a null read here stores null.
            event._authorUUID = event.parent.author?.uuid
        }

        // An existing event timestamp is never overwritten by the bundle's.
        if (event.timestamp == null && event.parent.timestamp != null) {
            event.timestamp = event.parent.timestamp
        }
    }
}
