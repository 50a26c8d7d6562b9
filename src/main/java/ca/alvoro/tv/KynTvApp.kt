package ca.alvoro.tv

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log
import kotlin.system.exitProcess

/**
 * Keeps the board alive on its own:
 *  - An uncaught main-thread exception is caught around the main looper and the board is
 *    relaunched in place.
 *  - Any other uncaught exception schedules a delayed relaunch via AlarmManager, then the
 *    process is killed.
 * Both paths are limited by [CrashGuard].
 */
class KynTvApp : Application() {
    override fun onCreate() {
        super.onCreate()
        installMainLooperGuard()
        installProcessDeathRelaunch()
    }

    private fun installMainLooperGuard() {
        // Re-enter Looper.loop() inside a catch so a main-thread exception does not end the loop.
        Handler(Looper.getMainLooper()).post {
            // loop() only leaves by throwing. After handling, the loop is re-entered so later
            // messages still run.
            while (true) {
                try {
                    @Suppress("InfiniteLoopStatement")
                    Looper.loop()
                } catch (t: Throwable) {
                    if (!CrashGuard.allowRelaunch(this, System.currentTimeMillis())) {
                        Log.e(TAG, "crash loop guard tripped; letting the process die", t)
                        // The rethrow escapes to the default handler installed below, which
                        // consults CrashGuard again.
                        throw t
                    }
                    Log.e(TAG, "uncaught on main; relaunching in place", t)
                    try {
                        startActivity(MainActivity.launchIntent(this))
                    } catch (e: Throwable) {
                        Log.e(TAG, "in-place relaunch failed", e)
                    }
                }
            }
        }
    }

    private fun installProcessDeathRelaunch() {
        // Captured before replacing, so the earlier handler still sees the crash.
        val prior = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e(TAG, "uncaught on ${thread.name}; scheduling relaunch", throwable)
            try {
                if (CrashGuard.allowRelaunch(this, System.currentTimeMillis())) {
                    scheduleRelaunch()
                } else {
                    Log.e(TAG, "crash loop guard tripped; not relaunching")
                }
            } catch (e: Throwable) {
                Log.e(TAG, "relaunch scheduling failed", e)
            }
            // Re-deliver to the original handler, then terminate so the scheduled alarm revives us.
            try {
                // Failures in the earlier handler are ignored so the kill below always runs.
                prior?.uncaughtException(thread, throwable)
            } catch (_: Throwable) {
            }
            // Terminate explicitly even if the earlier handler returned normally.
            Process.killProcess(Process.myPid())
            exitProcess(10)
        }
    }

    private fun scheduleRelaunch() {
        val flags =
            (
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // FLAG_IMMUTABLE exists only from API 23, so older versions pass no mutability
                    // flag.
                    PendingIntent.FLAG_IMMUTABLE
                } else {
                    0
                }
                ) or PendingIntent.FLAG_CANCEL_CURRENT
        val pi = PendingIntent.getActivity(this, 0, MainActivity.launchIntent(this), flags)
        val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Elapsed-realtime timing ignores wall-clock changes. WAKEUP fires after RELAUNCH_DELAY_MS
        // (2 s) even while the device sleeps.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + RELAUNCH_DELAY_MS, pi)
    }

    companion object {
        private const val TAG = "KynTvApp"
        const val RELAUNCH_DELAY_MS = 2000L
    }
}
