package ca.alvoro.tv

import java.time.Clock
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime

/** Pure scheduling math for the daily board self-reload at a wall-clock quiet hour. */
object DailyReloadScheduler {
    /** Device-local 04:00. */
    const val QUIET_HOUR_LOCAL: Int = 4

    /**
     * Milliseconds from [clock]'s instant until the next occurrence of
     * [QUIET_HOUR_LOCAL]:00 in [zone]. If the quiet hour has already passed
     * today, the next occurrence is tomorrow's.
     */
    fun millisUntilNextTrigger(clock: Clock, zone: ZoneId): Long {
        // The hour is set after converting to the zone, so the target is local wall-clock time.
        val now = ZonedDateTime.now(clock).withZoneSameInstant(zone)
        var target =
            now
                .withHour(QUIET_HOUR_LOCAL)
                .withMinute(0)
                .withSecond(0)
                .withNano(0)
        // A time equal to now counts as passed. At exactly 04:00:00.000 the wait is a full day,
        // never zero.
        if (!target.isAfter(now)) target = target.plusDays(1)
        return Duration.between(now, target).toMillis()
    }
}
