/*
 * Tracks the highest user count seen in the current UTC day, guarded by a read-write lock. Each
 * update stores a new sample that is reported only after the debounce period; until then the
 * previous sample answers.
 */
package jetbrains.jetpass.userManagement.usage

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.math.max

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Duration

open class UserCountStore {
  private inner class Sample(val timestamp: DateTime, val count: Int, val maxCount: Int) {
    /**
     * A sample from an earlier UTC day yields only its own count, so the maximum restarts each
     * day.
     */
    val maxCountToday: Int get() = if (isToday(timestamp)) maxCount else count
    private fun isToday(instant: DateTime): Boolean {
      val today = now.withZone(DateTimeZone.UTC).millisOfDay()
      return (instant >= today.withMinimumValue()) && (instant <= today.withMaximumValue())
    }
  }

  /**
   * Epoch-dated placeholders make maxUserCountToday read 0 before init.
   */
  private var prevSample: Sample = Sample(DateTime(0L, DateTimeZone.UTC), 0, 0)
  private var curSample: Sample = Sample(DateTime(0L, DateTimeZone.UTC), 0, 0)
  private val rwl = ReentrantReadWriteLock()

  open val now: DateTime get() = DateTime.now()

  open val debouncePeriod: Duration get() = Duration.standardMinutes(5)

  // The current sample only takes effect once the debounce period has passed
  private val activeSample get() = if (now < curSample.timestamp.plus(debouncePeriod)) prevSample else curSample

  val maxUserCountToday: Int get() = rwl.read { activeSample.maxCountToday }

  fun init(count: Int) = rwl.write {
    curSample = Sample(now, count, count)
    prevSample = curSample
  }

  fun update(newCount: Int) = rwl.write {
    // A sample replaced within the debounce period is dropped and never reported.
    prevSample = activeSample
    // E.g. active max today 12 and newCount 9 store maxCount 12.
    curSample = Sample(now, newCount, max(newCount, prevSample.maxCountToday))
  }
}
