/*
 * Persists one change event: a sequential unique id, its type, the target's id, a serialized blob
 * of changes, child change records, a timestamp and an optional API version cutoff. The
 * companion's new fills these from an EventData and takes the id from XdEventIDGenerator.
 * apiChanges reads changes back from both the child records and the blob. The companion's queries
 * select events by target type names or by API version visibility. Each event belongs to a parent
 * XdPersistentEventBundle, whose author provides authorDescriptor.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.event

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.jetpass.api.APIVersion
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.userManagement.persistence.event.change.EventData
import jetbrains.jetpass.userManagement.persistence.event.change.FieldChangeData
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.gt
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import kotlinx.dnq.query.union
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredBlobProp
import kotlinx.dnq.xdRequiredLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

import org.apache.commons.io.input.ClassLoaderObjectInputStream
import org.apache.commons.lang.SerializationUtils
import org.joda.time.DateTime
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

class XdEvent(entity: Entity) : XdDescriptor(entity) {
    companion object : XdNaturalEntityType<XdEvent>("Event", SpringStoreContainer) {
        fun new(
                descriptor: EventData,
                author: XdEventOwnerDescriptor?,
                timestamp: DateTime?
        ): XdEvent = new {
            presentation = descriptor.presentation
            typeId = descriptor.typeId
            localId = descriptor.localId

            // Each call advances the shared sequence, so every new event gets the next counter
            // value for its unique id.
            id = XdEventIDGenerator.next()
            type = descriptor.type
            targetId = descriptor.targetId

            // The changes are copied into a HashSet before Java serialization, so duplicates
            // collapse and order is not kept; loadChanges reads this blob back.
            val data = SerializationUtils.serialize(descriptor.changes.toHashSet())

            logger.trace { "Saved changes size: ${data.size} bytes" }

            this.data = ByteArrayInputStream(data)
            this._authorUUID = author?.uuid
            this.timestamp = timestamp

            // A zero value is rejected because a stored zero reads back as "not ignored" in
            // ignoredSince and getEventsForAPIVersion; require throws IllegalArgumentException,
            // and a null cutoff leaves the property unset.
            descriptor.ignoredSince?.toInt()?.let { v ->
                require(v != 0)
                this._ignoredSince = v
            }

        }

        fun getEventsForTargetType(targetTypes: List<String>): XdQuery<XdEvent> {
            val transaction = DnqUtils.getCurrentPersistentSession() as PersistentStoreTransaction
            val store = transaction.store


            // The filter drops negative type ids and keeps only ids of types the store knows.
            val typeIds = targetTypes
                    .asSequence()
                    .map { store.getEntityTypeId(transaction, it, false) }
                    .filter { it >= 0 }


            // Builds a union of one query per type id, and an empty list gives an empty query; for
            // type ids 2 and 5 the result is events with typeId 2 together with events with typeId
            // 5.
            var accumulator: XdQuery<XdEvent> = XdEvent.emptyQuery()
            for (typeID in typeIds) {
                accumulator = accumulator union XdEvent.query(XdEvent::typeId eq typeID)
            }

            return accumulator
        }

        /**
         * A null stream gives an empty list. Classes are resolved with the class loader of
         * FieldChangeData. Read errors are logged as errors and missing classes as warnings, and
         * both give an empty list instead of an exception.
         */
        fun loadChanges(data: InputStream?): Iterable<FieldChangeData> {
            if (data == null) return emptyList()

            try {
                val stream = ClassLoaderObjectInputStream(
                        FieldChangeData::class.java.classLoader,
                        data
                )

                return stream.use {
                    it.readObject() as Iterable<FieldChangeData>
                }


            } catch (ex: IOException) {
                logger.error(ex) { "Failed to deserialize data" }
                return emptyList()
            } catch (ex: ClassNotFoundException) {
                logger.warn(ex) { "Failed to deserialize data" }
                return emptyList()
            }
        }

        fun warmUpCaches() {
            // The count is thrown away; only running the query over all events matters.
            XdEvent.all().size()
        }

        /**
         * An event is included when its cutoff is unset, zero, or greater than the version's int
         * value; with a cutoff of 5, version 4 sees the event and version 5 does not.
         */
        fun getEventsForAPIVersion(version: APIVersion): XdQuery<XdEvent> {
            return XdEvent.all().query(
                    (XdEvent::_ignoredSince eq null) or
                            (XdEvent::_ignoredSince eq 0) or
                            (XdEvent::_ignoredSince gt version.toInt())
            )
        }
    }

    var id by xdRequiredLongProp(unique = true)
    var type by xdLink1(XdEventType)

    var data by xdRequiredBlobProp()
    var timestamp by xdDateTimeProp()
    var eraseTimestamp by xdDateTimeProp()
    var targetId by xdRequiredStringProp()


    /**
     * authorDescriptor comes from this bundle's author, not from _authorUUID.
     */
    var parent: XdPersistentEventBundle by xdParent(XdPersistentEventBundle::events)


    val changes by xdChildren0_N(XdFieldChange::event)

    /**
     * Stored under the database name authorUUID; the public authorUUID getter reads through the
     * parent bundle instead.
     */
    var _authorUUID by xdStringProp(dbName = "authorUUID")

    var _ignoredSince by xdIntProp()


    val apiChanges: Iterable<FieldChangeData>
        get() {
            //Loading new-style changes
            val newChanges = changes
                    .asSequence()
                    .map { it.descriptor }

            //Loading old-style changes
            val oldChanges = XdEvent.loadChanges(data).asSequence()

            // Changes from child records come first, then changes from the blob, and both are
            // collected into one list.
            return newChanges.plus(oldChanges).toList()

        }

    val authorDescriptor: XdEventOwnerDescriptor?
        get() = parent.author

    val authorUUID: String?
        get() = authorDescriptor?.uuid


    /**
     * Gives "<unknown>" when there is no author descriptor or it has no name.
     */
    val authorName: String?
        get() = authorDescriptor?.name ?: "<unknown>"

    /**
     * Both an unset value and zero map to null.
     */
    val ignoredSince: APIVersion?
        get() = _ignoredSince.takeIf { it != 0 }?.let { APIVersion.fromInt(it) }

    /**
     * Matches every event with the same targetId string, including this one.
     */
    override val myEvents: XdQuery<XdEvent>
        get() = XdEvent.query(XdEvent::targetId eq this@XdEvent.targetId)
}
