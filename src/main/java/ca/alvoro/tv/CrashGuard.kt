package ca.alvoro.tv

import android.content.Context

/**
 * The crash-loop guard. Decide, from the persisted list of recent crash timestamps and the
 * current time, whether to relaunch and what to persist. A crash within [WINDOW_MS] is
 * counted; beyond [MAX_IN_WINDOW] in the window the guard trips and the caller must NOT
 * relaunch.
 */
object CrashGuard {
    const val WINDOW_MS = 60_000L
    const val MAX_IN_WINDOW = 4
    const val PREFS = "kyn-tv"
    private const val KEY = "crash_times"

    /** Pure decision: (allow-relaunch, updated in-window crash timestamps). */
    fun decide(previous: List<Long>, now: Long): Pair<Boolean, List<Long>> {
        // Entries older than WINDOW_MS are dropped, so the stored list holds only recent crashes.
        val inWindow = previous.filter { now - it < WINDOW_MS }
        val updated = inWindow + now
        // Example: earlier crashes at 0, 10, 20 and 30 s with now at 40 s make five in the window.
        // That is above MAX_IN_WINDOW, so relaunch is refused.
        return (updated.size <= MAX_IN_WINDOW) to updated
    }

    /** Reads persisted timestamps, decides, persists the update, and returns allow-relaunch. */
    fun allowRelaunch(ctx: Context, now: Long): Boolean {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = sp.getString(KEY, "") ?: ""
        // Pieces that do not parse as numbers are skipped rather than failing the decision.
        val previous = raw
            .split(',')
            .mapNotNull { it.toLongOrNull() }
        val (allow, updated) = decide(previous, now)
        // commit() writes synchronously, so the update is stored before the process may die.
        sp.edit().putString(KEY, updated.joinToString(",")).commit()
        return allow
    }
}
