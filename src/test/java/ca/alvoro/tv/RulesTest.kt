/*
 * Checks the rules the app relies on, with no activity running: which receiver answers the boot
 * broadcast, UrlPolicy's scheme and host checks, CrashGuard's counting over stored crash times,
 * and the daily reload delay in a fixed zone.
 */
package ca.alvoro.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Clock
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime

class RulesTest : AppTest() {
    @Test
    fun bootBroadcastStartsTheBoardAndNothingElseDoes() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName)
        // The receiver that the manifest registers for the boot broadcast, as the system finds it.
        val name = app.packageManager.queryBroadcastReceivers(boot, 0).single().activityInfo.name
        // Built by reflection through its no-argument constructor, as the system builds manifest
        // receivers.
        val receiver = Class.forName(name).getDeclaredConstructor().newInstance() as BroadcastReceiver
        receiver.onReceive(app, boot)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Any other action reaching the same receiver must start nothing.
        receiver.onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun urlPolicyAllowsOnlyHttpsToApprovedHosts() {
        // The host matches regardless of case, but the scheme must be lower-case https; relative
        // paths, spaces and null are refused.
        assertTrue(UrlPolicy.isAllowed("https://STAFF.Example/tv"))
        assertFalse(UrlPolicy.isAllowed("http://staff.example/tv"))
        assertFalse(UrlPolicy.isAllowed("HTTPS://staff.example/tv"))
        assertFalse(UrlPolicy.isAllowed("/tv"))
        assertFalse(UrlPolicy.isAllowed("https://staff.example/a b"))
        assertFalse(UrlPolicy.isAllowed(null))
    }

    @Test
    fun crashGuardCountsRecentCrashesAndTripsPastFour() {
        // decide(earlier crash times, now) gives whether to relaunch and the times kept. A crash
        // 60 s back is dropped while one 40 s back still counts, and now is appended. Three recent
        // crashes plus now is allowed; four plus now is not.
        assertEquals(true to listOf(40_000L), CrashGuard.decide(listOf(-20_000L), 40_000))
        assertEquals(true to listOf(10_000L, 20_000, 30_000, 40_000), CrashGuard.decide(listOf(10_000L, 20_000, 30_000), 40_000))
        assertFalse(CrashGuard.decide(listOf(0L, 10_000, 20_000, 30_000), 40_000).first)

        val prefs = app.getSharedPreferences("kyn-tv", Context.MODE_PRIVATE)
        // The stored list is comma-separated; the x and the empty entry are skipped on reading,
        // and 30000 is appended on writing.
        prefs.edit().putString("crash_times", "10000,x,,20000").commit()
        assertTrue(CrashGuard.allowRelaunch(app, 30_000))
        assertEquals("10000,20000,30000", prefs.getString("crash_times", null))
    }

    @Test
    fun dailyReloadWaitsForTheNextLocalFourOClock() {
        val zone = ZoneId.of("America/Toronto")
        fun wait(hour: Int) = DailyReloadScheduler.millisUntilNextTrigger(
            Clock.fixed(ZonedDateTime.of(2026, 12, 16, hour, 0, 0, 0, zone).toInstant(), ZoneOffset.UTC),
            zone,
        ) / 3_600_000
        // Whole hours by integer division: from 3:00 the wait is one hour, at 4:00 itself it is a
        // full day, and from 5:00 it is twenty-three hours.
        assertEquals(listOf(1L, 24, 23), listOf(3, 4, 5).map(::wait))
    }
}
