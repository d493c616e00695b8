/*
 * Tests UserCountUpdater, which recounts users that are not banned after flushes, and
 * UserCountStore, which tracks a daily maximum that takes a new count only after it settles. The
 * first test swaps in a store with no settling delay through reflection. The second overrides the
 * store's clock to step time by hand.
 */
package jetbrains.jetpass.userManagement.usage

import jetbrains.jetpass.ModuleTest
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Duration

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class UserCountUpdaterTest : ModuleTest() {
    @Test
    fun `flushes that add, ban or remove users recount the users that are not banned`() {
        val updater = application.context.getBean("userCountUpdater") as UserCountUpdater
        // A store without the settling delay, so each recount shows at once
        UserCountUpdater::class.java.getDeclaredField("store").apply { isAccessible = true }.set(updater, object : UserCountStore() {
            override val debouncePeriod: Duration get() = Duration.ZERO
        })
        // Counts are taken relative to the start, so users already present do not matter.
        val start = updater.countUsers()
        val (first, second) = transaction { XdUser.new("countone") to XdUser.new("counttwo") }
        assertEquals(start + 2, updater.countUsers())
        assertEquals(start + 2, updater.getMaxUserCountToday())
        transaction { first.banned = true }
        transaction { second.delete() }
        assertEquals(start, updater.countUsers())
        // A ban and a delete bring the count back to start, but today's maximum keeps start + 2.
        assertEquals(start + 2, updater.getMaxUserCountToday())
        transaction { first.banned = false }
        assertEquals(start + 2, updater.getMaxUserCountToday())
        transaction { XdUser.new("countthree"); XdUser.new("countfour") }
        // Unbanning gives start + 1 and two more users give start + 3, above the old maximum, so
        // the maximum rises.
        assertEquals(start + 3, updater.getMaxUserCountToday())
    }

    @Test
    fun `a new count settles after five minutes and the daily maximum resets at UTC midnight`() {
        var time = DateTime(2024, 3, 1, 10, 0, DateTimeZone.UTC)
        val store = object : UserCountStore() {
            override val now: DateTime get() = time
        }
        // Trace: init(5) at 10:00, update(9) still shows 5, and at 10:05 the 9 has settled.
        store.init(5)
        store.update(9)
        assertEquals(5, store.maxUserCountToday)
        time = time.plusMinutes(5)
        assertEquals(9, store.maxUserCountToday)
        // A lower count of 4 never lowers today's maximum of 9.
        store.update(4)
        time = time.plusMinutes(5)
        assertEquals(9, store.maxUserCountToday)
        time = DateTime(2024, 3, 2, 0, 1, DateTimeZone.UTC)
        // At 00:01 UTC the next day the maximum restarts from the current count, 4.
        assertEquals(4, store.maxUserCountToday)
    }
}
