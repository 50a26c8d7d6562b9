/*
 * Feeds the WebView's page callbacks as events through BoardConnectionMachine.reduce and turns
 * each resulting state into screen work: the reconnecting card's visibility, a retry posted with
 * backoff, or a fresh load of the start page. One main-looper handler carries both the retry tick
 * and the self-reposting daily reload, and onDestroy drops whatever is still queued on it. The
 * operator dialogs reuse the same load(): repair clears WebView data first, and the chosen
 * rotation is saved in shared preferences and reapplied in onCreate before the first load.
 */
package ca.alvoro.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import ca.alvoro.tv.databinding.ActivityMainBinding
import java.time.Clock
import java.time.ZoneId

/**
 * The kiosk screen: the board in a WebView, the reconnecting card, the daily reload and the
 * operator menu (MENU key) and back confirmation.
 */
class MainActivity : Activity() {
    /**
     * Set in onCreate before anything else uses it; the posted runnables and the client's
     * callbacks all reach views through it.
     */
    private lateinit var binding: ActivityMainBinding
    private val handler = Handler(Looper.getMainLooper())
    private var state: BoardConnectionState = BoardConnectionState.Loading()

    // Set by a main-frame error, so the onPageFinished that WebView sends after it is not a success.
    private var loadFailed = false
    /**
     * One shared instance, so removeCallbacks can find and cancel a pending tick before a new one
     * is posted.
     */
    private val retryTick = Runnable { onConnection(BoardConnectionEvent.RetryTick) }
    /**
     * Loads the start page and then posts itself again, so each run arms the next reload.
     */
    private val dailyReload: Runnable = Runnable {
        load()
        scheduleDailyReload()
    }
    /**
     * Read fresh on each use; rotation is kept under KEY_ROTATION in the same preferences file
     * that CrashGuard names.
     */
    private val prefs get() = getSharedPreferences(CrashGuard.PREFS, Context.MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Applies the saved angle, or 0 when none was saved, before the first load.
        rotate(prefs.getInt(KEY_ROTATION, 0))
        binding.boardWebview.settings.javaScriptEnabled = true
        binding.boardWebview.settings.domStorageEnabled = true
        // The client is set before load() so the first page's callbacks already reach the state
        // machine.
        binding.boardWebview.webViewClient = BoardClient()
        load()
        scheduleDailyReload()
    }

    override fun onDestroy() {
        // Drops any pending retry tick and the daily reload, so neither runs against a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Every path (retry, daily reload, menu reload, repair) loads the fixed start URL, never the
     * page last shown.
     */
    private fun load() = binding.boardWebview.loadUrl(UrlPolicy.START_URL)

    private fun scheduleDailyReload() {
        // The delay is worked out anew from the system clock and zone on every call, so each run
        // waits for the next trigger time rather than a fixed 24 hours.
        handler.postDelayed(
            dailyReload,
            DailyReloadScheduler.millisUntilNextTrigger(Clock.systemDefaultZone(), ZoneId.systemDefault()),
        )
    }

    private fun onConnection(event: BoardConnectionEvent) {
        // The machine alone decides the next state; this method only carries out that state's
        // screen and timer effects.
        state = BoardConnectionMachine.reduce(state, event)
        when (val next = state) {
            is BoardConnectionState.Reconnecting -> {
                binding.reconnectingCard.visibility = View.VISIBLE
                // Cancelling first means repeated failures leave one pending tick, not several.
                handler.removeCallbacks(retryTick)
                // For example, attempt 3 waits 8 s.
                handler.postDelayed(retryTick, backoffMillis(next.attempt))
            }
            is BoardConnectionState.Loading -> if (event == BoardConnectionEvent.RetryTick) load()
            BoardConnectionState.Showing -> binding.reconnectingCard.visibility = View.GONE
        }
    }

    // The older callbacks are overridden because WebView's newer ones hand on to them on every API
    // level (onReceivedError for the main frame only).
    @Suppress("OVERRIDE_DEPRECATION")
    private inner class BoardClient : WebViewClient() {
        /**
         * Returning true makes WebView drop the navigation, so any URL that UrlPolicy refuses,
         * null included, is never loaded; allowed URLs load in the board.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String?) = !UrlPolicy.isAllowed(url)

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            // Reset for each new load, so one failure does not mark later attempts as failed.
            loadFailed = false
            onConnection(BoardConnectionEvent.PageStarted)
        }

        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            loadFailed = true
            onConnection(BoardConnectionEvent.TransportFailed)
        }

        override fun onPageFinished(view: WebView, url: String?) {
            // WebView still calls onPageFinished after an error; skipping it keeps the
            // Reconnecting state and the card.
            if (!loadFailed) onConnection(BoardConnectionEvent.PageFinished)
        }
    }

    /**
     * Returning true for MENU and BACK keeps Activity's own handling from running, so BACK cannot
     * leave without the dialog; other keys go to super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_MENU -> showMenu()
            KeyEvent.KEYCODE_BACK ->
                confirm(R.string.back_confirm_title, R.string.back_confirm_body, R.string.back_confirm_leave, R.string.back_confirm_stay) {
                    finish()
                }
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
    }

    private fun showMenu() {
        // The click handler matches on positions in this list, so reordering it means changing the
        // when below too.
        val items = listOf(R.string.menu_reload, R.string.menu_repair, R.string.menu_rotation, R.string.menu_about)
        AlertDialog.Builder(this)
            .setTitle(R.string.menu_title)
            .setItems(items.map { getString(it) }.toTypedArray()) { _, which ->
                when (which) {
                    0 -> load()
                    1 -> confirm(R.string.repair_confirm_title, R.string.repair_confirm_body, R.string.repair_confirm_go, R.string.cancel) {
                        repair()
                    }
                    2 -> chooseRotation()
                    else -> AlertDialog.Builder(this).setMessage(R.string.about_body).show()
                }
            }.show()
    }

    /**
     * The action runs only on the positive button; the negative button has no listener and just
     * closes the dialog.
     */
    private fun confirm(title: Int, body: Int, go: Int, stay: Int, action: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(body)
            .setPositiveButton(go) { _, _ -> action() }
            .setNegativeButton(stay, null)
            .show()
    }

    private fun repair() {
        // The argument true also deletes the disk cache files; the start page is loaded only after
        // all clearing calls have been made.
        binding.boardWebview.clearCache(true)
        binding.boardWebview.clearHistory()
        CookieManager.getInstance().removeAllCookies(null)
        WebStorage.getInstance().deleteAllData()
        load()
    }

    private fun chooseRotation() {
        // A saved angle that is not in this list gives index -1, which leaves no item checked.
        val angles = listOf(0, 90, 180, 270)
        AlertDialog.Builder(this)
            .setTitle(R.string.rotation_title)
            .setSingleChoiceItems(
                angles.map { "$it°" }.toTypedArray(),
                angles.indexOf(prefs.getInt(KEY_ROTATION, 0)),
            ) { dialog, which ->
                prefs.edit().putInt(KEY_ROTATION, angles[which]).apply()
                // The angle is saved first so a relaunch restores it, then applied at once.
                rotate(angles[which])
                dialog.dismiss()
            }.show()
    }

    /** Turns the board and card together; at 90° and 270° width and height swap to fill the screen. */
    private fun rotate(degrees: Int) {
        val screen = resources.displayMetrics
        // True only for 90 and 270: a 1920 by 1080 screen lays the content out 1080 wide and 1920
        // tall, centred, and turning it about its centre makes it cover the screen again.
        val turned = degrees % 180 != 0
        binding.content.layoutParams = FrameLayout.LayoutParams(
            if (turned) screen.heightPixels else screen.widthPixels,
            if (turned) screen.widthPixels else screen.heightPixels,
            Gravity.CENTER,
        )
        binding.content.rotation = degrees.toFloat()
    }

    /**
     * launchIntent needs NEW_TASK to start from a context that is not an activity; CLEAR_TOP
     * closes whatever is stacked above an existing MainActivity in that task.
     */
    companion object {
        private const val KEY_ROTATION = "rotation"
        private const val FIRST_BACKOFF_MS = 2_000L
        /**
         * Worked through backoffMillis: attempts 1 to 5 wait 2, 4, 8, 16 and 32 s, and attempt 6
         * would be 64 s but is cut to 60 s. Attempt 0 or below is treated as attempt 1. The shift
         * is held at 5, so any later attempt stays at 60 s and never shifts past a Long's width.
         */
        private const val MAX_BACKOFF_MS = 60_000L

        /** Doubles from 2 s with each attempt, at most 60 s. */
        private fun backoffMillis(attempt: Int): Long =
            minOf(MAX_BACKOFF_MS, FIRST_BACKOFF_MS shl (attempt - 1).coerceIn(0, 5))

        /** Starts the board in a new task: from a receiver, the Application or a PendingIntent. */
        fun launchIntent(context: Context): Intent =
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
}
