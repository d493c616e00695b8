/*
 * Checks the audit history kept for persistent entities. It covers events written when a
 * transaction flushes, how a DataSet merges and orders the events of one entity, queries by target
 * type and API version, the field descriptors that map entity fields to API getters, and the job
 * that wipes old auth events. Each test works in separate transactions so that one transaction's
 * changes are flushed as events before the next one reads them. Tests that build events by hand
 * give them distinct fixed timestamps (1001, 1002, 2001, 2002 ms) so stamped can pick them out
 * from events the fixture writes.
 */
package jetbrains.jetpass.userManagement.persistence.event

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import jetbrains.jetpass.ModuleTest
import jetbrains.jetpass.api.APIVersion
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore
import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEventType
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdPersistentEventBundle
import jetbrains.jetpass.userManagement.persistence.event.change.DataSet
import jetbrains.jetpass.userManagement.persistence.event.change.EventData
import jetbrains.jetpass.userManagement.persistence.event.change.PropertyChangeData
import jetbrains.jetpass.userManagement.persistence.event.mapping.IgnoredFieldDescriptor
import jetbrains.jetpass.userManagement.persistence.event.mapping.MappedFieldDescriptor
import jetbrains.jetpass.userManagement.persistence.event.mapping.SecretFieldDescriptor
import jetbrains.jetpass.userManagement.persistence.event.mapping.buildTypeDescriptor
import jetbrains.jetpass.userManagement.persistence.migration.ClearAuthEvents
import jetbrains.jetpass.userManagement.userJob.UserJobProcessor

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.first
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.entityType

import org.joda.time.DateTime
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class HistoryListenerTest : ModuleTest() {
    /**
     * Events are sorted by id, which the tests rely on to treat first() as the oldest event for a
     * target and last() as the newest.
     */
    private fun events(targetId: String) = XdEvent.query(XdEvent::targetId eq targetId).sortedBy(XdEvent::id).toList()
    /**
     * Loads every event and keeps those whose timestamp equals the given milliseconds, in id
     * order. A null timestamp never matches.
     */
    private fun stamped(millis: Long) = XdEvent.all().toList().filter { it.timestamp?.millis == millis }.sortedBy { it.id }
    /**
     * Turns an event's property changes into a map from field name to an (old, new) pair. Other
     * change kinds are dropped, and if a field appears twice the later change wins.
     */
    private fun XdEvent.values() = apiChanges.filterIsInstance<PropertyChangeData>().associate { it.fieldName to (it.oldValue to it.newValue) }
    /**
     * Builds a property change of type "String", the form the hand-made events below use.
     */
    private fun change(field: String, old: String?, new: String?) = PropertyChangeData(field, "String", old, new)
    private fun project() = XdProject.query(XdProject::name eq "Renamed").first()

    @Test
    fun `each flush keeps the changes of mapped fields as events, secrets masked, and a project rename also for its team`() {
        // The service's uuid is returned from the first transaction because its events are stored
        // under that uuid as target id.
        val serviceId = transaction {
            XdProject.new(null, "HISTP", "History project")
            XdService.new("history-service", "Before").apply { setSecret("s3cret-value") }.uuid
        }
        // Both renames happen in a transaction of their own, so the update events come from this
        // flush, apart from the creation events of the first one.
        transaction {
            XdService.query(XdService::key eq "history-service").first().name = "After"
            XdProject.query(XdProject::name eq "History project").first().name = "Renamed"
        }
        transaction {
            // the service name has no API field, so the rename leaves no event
            val created = events(serviceId).single()
            assertEquals(XdEventType.CREATE, created.type)
            // The creation event records uuid as going from null to the new value.
            assertEquals(null to serviceId, created.values()["uuid"])
            assertEquals(null to "***", created.values()["secretHash"])
            assertFalse("secretSalt" in created.values())

            // Team events are stored under the team uuid with the suffix "_team". The team name
            // follows the project name plus " Team", and the event is marked as ignored from
            // APIVersion.NEW_TEAMS on.
            val team = events(project().team.uuid + "_team").last()
            assertEquals("History project Team" to "Renamed Team", team.values()["name"])
            assertEquals(APIVersion.NEW_TEAMS, team.ignoredSince)
            assertEquals("History project" to "Renamed", events(project().uuid).last().values()["name"])
        }
    }

    @Test
    fun `a data set merges the events of an entity and saves creates, updates, then removes, and nothing when empty`() {
        transaction {
            val (first, second, third) = (1..3).map { XdUser.new("set-$it") }
            DataSet(DateTime(1001), null).save()
            XdPersistentEventBundle.new(null, DateTime(1001))
            // Five events for three users. After merging, user 2's UPDATE and CREATE become one
            // CREATE, user 1's REMOVE and CREATE become one REMOVE, and user 3 keeps its UPDATE.
            DataSet(DateTime(1002), null).apply {
                addEvent(EventData(XdEventType.REMOVE, first, listOf(change("login", "set-1", null))))
                addEvent(EventData(XdEventType.UPDATE, second, listOf(change("login", "a", "b"))))
                addEvent(EventData(XdEventType.UPDATE, third, listOf(change("login", "c", "d"))))
                addEvent(EventData(XdEventType.CREATE, second, listOf(change("visibleName", null, "x"))))
                addEvent(EventData(XdEventType.CREATE, first, listOf(change("visibleName", null, "y"))))
            }.save()
        }
        transaction {
            assertTrue(XdPersistentEventBundle.all().toList().none { it.timestamp?.millis == 1001L })
            val saved = stamped(1002)
            // The saved order is all creates, then updates, then removes, whatever order they were
            // added in. Presentation is trimmed before comparing.
            assertEquals(listOf("set-2" to XdEventType.CREATE, "set-3" to XdEventType.UPDATE, "set-1" to XdEventType.REMOVE),
                    saved.map { it.presentation?.trim() to it.type })
            // The merged CREATE for user 2 holds the changes of both events: login and
            // visibleName.
            assertEquals(setOf("login", "visibleName"), saved.first().values().keys)
            // With null passed as the DataSet's second argument, the saved events report
            // "<unknown>" as author name.
            assertEquals("<unknown>", saved.first().authorName)
        }
    }

    @Test
    fun `history is found by target type and by API version, and changes can be erased`() {
        val userId = transaction { XdUser.new("query-user").uuid }
        transaction {
            // An unknown type name in the list adds nothing, and every event found for the user
            // type shares the type id of the user's own events.
            val byType = XdEvent.getEventsForTargetType(listOf(XdUser.entityType, "NoSuchType")).toList()
            assertTrue(byType.isNotEmpty() && byType.all { it.typeId == events(userId).first().typeId })
            assertTrue(XdEvent.getEventsForTargetType(listOf("NoSuchType")).toList().isEmpty())
            val event = events(userId).first()
            // myEvents on an event returns all events of the same target in the same id order as
            // the helper.
            assertEquals(events(userId), event.myEvents.toList())
            val teamEvents = XdEvent.all().toList().filter { it.ignoredSince != null }
            // Events marked ignoredSince, such as the team events, are left out of the results for
            // APIVersion.NEW_TEAMS.
            assertTrue(XdEvent.getEventsForAPIVersion(APIVersion.NEW_TEAMS).toList().none { it in teamEvents })
            // erase replaces each value with the supplied one but keeps null as null. The login's
            // creation change (null to "query-user") becomes null to "-".
            val erased = event.apiChanges.map { it.erase { "-" } }.filterIsInstance<PropertyChangeData>().first { it.fieldName == "login" }
            assertEquals(null to "-", erased.oldValue to erased.newValue)
        }
    }

    /**
     * Its getter names give the API field names name, password and data that the descriptors below
     * are matched against.
     */
    interface Api {
        fun getName(): String
        fun getPassword(): String
        fun getData(): String
    }

    @Test
    fun `fields map to API getters by name, except secret-like ones, and the beans hold the mappings`() {
        // Mapping a field to null turns it into an IgnoredFieldDescriptor. Fields left unmapped
        // are matched to API getters by name.
        val descriptor = XdKeyStore.buildTypeDescriptor(Api::class) { map(XdKeyStore::data, null) }
        assertEquals("name", (descriptor.getFieldDescriptor("name") as MappedFieldDescriptor).apiField)
        assertNull(descriptor.getFieldDescriptor("password"))
        assertIs<IgnoredFieldDescriptor>(descriptor.getFieldDescriptor("data"))
        assertIs<SecretFieldDescriptor>(XdKeyStore.buildTypeDescriptor(Api::class) { mapSecret(XdKeyStore::password, Api::getPassword) }
                .getFieldDescriptor("password"))

        // The descriptor manager bean holds the mappings used for real entities, and it returns
        // null for a type it does not know.
        val manager = application.context.getBean(EventTypeDescriptorManager::class.java)
        val service = manager.getDescriptorForEntityType(XdService.entityType)!!
        assertIs<SecretFieldDescriptor>(service.getFieldDescriptor("secretHash"))
        assertIs<IgnoredFieldDescriptor>(service.getFieldDescriptor("secretSalt"))
        assertNull(manager.getDescriptorForEntityType("NoSuchType"))
    }

    @Test
    fun `old auth audit events that changed only last access fields are wiped`() {
        // Events as the login details of a user record them (no details are made here: no core auth module is set up)
        transaction {
            val user = XdUser.new("audit-user")
            // Builds an UPDATE event whose entity type is XdLoginUserDetails and whose target id
            // is "audit-details", with the given changes.
            fun details(vararg changes: PropertyChangeData) = EventData(XdEventType.UPDATE, XdLoginUserDetails, "audit-details", user, changes.toList())
            // The 2001 event changes only lastAccessTime and lastAccessAddress, so it should be
            // wiped. The 2002 event also changes login, so it should be kept.
            DataSet(DateTime(2001), null).apply { addEvent(details(change("lastAccessTime", null, "1"), change("lastAccessAddress", null, "::1"))) }.save()
            DataSet(DateTime(2002), null).apply { addEvent(details(change("lastAccessTime", "1", "2"), change("login", "a", "b"))) }.save()
        }
        // The job runs through the user job processor with a delay of 0 and signals through its
        // callback. The latch waits up to 60 seconds for it to finish before the results are read.
        val finished = CountDownLatch(1)
        (application.context.getBean("userJobProcessor") as UserJobProcessor).queueIn(ClearAuthEvents.CollectAuthEventsJob { finished.countDown() }, 0)
        assertTrue(finished.await(60, TimeUnit.SECONDS))
        transaction {
            assertTrue(stamped(2001).isEmpty())
            assertEquals(1, stamped(2002).size)
        }
    }
}
