/*
 * Base for the Robolectric tests: before each test it empties the main looper's queue and moves
 * the default zone into the afternoon, and launch() finds the activity through the manifest's TV
 * launcher intent instead of naming the class.
 */
package ca.alvoro.tv

import android.app.Application
import android.os.Looper
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPausedMessageQueue
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone

/** Runs the real KynTvApp under Robolectric, less the one message that Robolectric can't run. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun dropMainLooperGuard() {
        // KynTvApp posts a Looper.loop() that would block the test thread for ever on the first idle.
        Shadow.extract<ShadowPausedMessageQueue>(Looper.getMainLooper().queue).reset()
        // Local time is set to 16:00-17:00, so the daily 04:00 reload falls in no test's retries.
        val utcHour = ZonedDateTime.now(ZoneOffset.UTC).hour
        // At 10:mm UTC this gives (16-10+36)%24-12 = +6, and at 20:mm (16-20+36)%24-12 = -4, both
        // making 16:mm local; the +36 keeps the remainder non-negative.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((16 - utcHour + 36) % 24 - 12)))
    }

    /** Starts the activity that the manifest's TV launcher intent resolves to, as the TV does. */
    fun launch(): MainActivity {
        val intent = app.packageManager.getLeanbackLaunchIntentForPackage(app.packageName)!!
        // Fails if the launcher entry names a class other than MainActivity or a subclass.
        val activity = Class.forName(intent.component!!.className).asSubclass(MainActivity::class.java)
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(activity, intent).setup().get()
    }
}
