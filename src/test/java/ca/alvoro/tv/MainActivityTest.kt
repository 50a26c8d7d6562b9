/*
 * Drives MainActivity through its WebView client, key events and dialogs on a paused main looper,
 * so timed retries and the daily reload happen only when idle() moves the clock. Loads are seen
 * through the shadow's last loaded URL: tests first load about:blank, so a later START_URL proves
 * the activity loaded again. failLoad replays WebView's started, error, finished order to put the
 * machine in Reconnecting.
 */
package ca.alvoro.tv

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Clock
import java.time.Duration
import java.time.ZoneId

class MainActivityTest : AppTest() {
    private lateinit var activity: MainActivity
    /**
     * These getters look views up on each use, because the rotation test replaces activity with a
     * relaunched one.
     */
    private val board get() = activity.findViewById<WebView>(R.id.board_webview)!!
    private val shown get() = shadowOf(board).lastLoadedUrl
    private val client get() = shadowOf(board).webViewClient
    private val cardShown get() = activity.findViewById<View>(R.id.reconnecting_card)!!.visibility == View.VISIBLE
    private val dialog get() = ShadowAlertDialog.getLatestAlertDialog()

    @Before
    fun start() {
        activity = launch()
    }

    /**
     * A main-frame GET with no redirect and no gesture, enough for the client callbacks that take
     * a request.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun failLoad() {
        client.onPageStarted(board, UrlPolicy.START_URL, null)
        // The test goes through the request-taking callback, so it also covers the handoff to the
        // older override in BoardClient.
        client.onReceivedError(board, request(UrlPolicy.START_URL), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        })
        // Sent after the error, as WebView does; the activity must ignore it.
        client.onPageFinished(board, UrlPolicy.START_URL)
    }

    /**
     * Advances the main looper's clock, running every post that falls due in that span, in time
     * order.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun press(keyCode: Int) {
        // Both halves are sent, though the activity acts on the down event.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    private fun menu(item: Int) {
        press(KeyEvent.KEYCODE_MENU)
        assertEquals(activity.getString(R.string.menu_title), shadowOf(dialog).title)
        shadowOf(dialog).clickOnItem(item)
    }

    private fun click(button: Int) {
        dialog.getButton(button).performClick()
        // The dialog button's listener runs from a posted message, so the looper is idled before
        // the test checks its effect.
        idle(0)
    }

    @Test
    fun startShowsTheBoard() {
        assertEquals(UrlPolicy.START_URL, shown)
        assertTrue(board.settings.javaScriptEnabled && board.settings.domStorageEnabled)
        assertFalse(cardShown)
    }

    @Test
    fun onlyAllowedUrlsLoadInTheBoard() {
        // false means WebView loads the URL in the board; true means it is dropped.
        assertFalse(client.shouldOverrideUrlLoading(board, request("https://staff.example/tv/next")))
        assertTrue(client.shouldOverrideUrlLoading(board, request("https://elsewhere.example/tv")))
    }

    @Test
    fun failedLoadShowsTheCardAndRetriesUntilTheBoardShows() {
        failLoad()
        // The onPageFinished after the error keeps the card.
        assertTrue(cardShown)
        board.loadUrl("about:blank")
        // Attempt 1 waits 2000 ms: one millisecond short of that nothing has loaded, and at 2000
        // ms the start URL has.
        idle(1_999)
        assertEquals("about:blank", shown)
        idle(1)
        assertEquals(UrlPolicy.START_URL, shown)
        // During the retried load the card stays up until PageFinished.
        client.onPageStarted(board, UrlPolicy.START_URL, null)
        assertTrue(cardShown)
        client.onPageFinished(board, UrlPolicy.START_URL)
        assertFalse(cardShown)
    }

    @Test
    fun backoffDoublesFromTwoSecondsUpToAMinute() {
        val waits = (1..7).map {
            failLoad()
            board.loadUrl("about:blank")
            var waited = 0L
            // Steps are whole seconds, so each wait is read rounded up to a second; the seven
            // failures never see a success, so the attempt count keeps rising.
            while (shown == "about:blank") {
                idle(1_000)
                waited += 1_000
            }
            waited / 1_000
        }
        assertEquals(listOf(2L, 4, 8, 16, 32, 60, 60), waits)
    }

    @Test
    fun dailyReloadComesAtTheQuietHour() {
        val delay = DailyReloadScheduler.millisUntilNextTrigger(Clock.systemDefaultZone(), ZoneId.systemDefault())
        board.loadUrl("about:blank")
        // No retry is pending here, so the only load due is the daily one: none a second before
        // it, one a second after.
        idle(delay - 1_000)
        assertEquals("about:blank", shown)
        idle(2_000)
        assertEquals(UrlPolicy.START_URL, shown)
    }

    @Test
    fun menuReloadLoadsTheBoard() {
        board.loadUrl("about:blank")
        menu(0)
        assertEquals(UrlPolicy.START_URL, shown)
    }

    @Test
    fun menuRepairClearsAndReloadsOnlyWhenConfirmed() {
        val cookies = CookieManager.getInstance()
        cookies.setCookie(UrlPolicy.START_URL, "session=1")
        board.loadUrl("about:blank")
        menu(1)
        // Cancelling must leave cache, cookie and page untouched; the second round confirms and
        // everything is cleared and reloaded.
        click(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("about:blank", shown)
        assertFalse(shadowOf(board).wasClearCacheCalled())
        assertEquals("session=1", cookies.getCookie(UrlPolicy.START_URL))

        menu(1)
        assertEquals(activity.getString(R.string.repair_confirm_title), shadowOf(dialog).title)
        click(DialogInterface.BUTTON_POSITIVE)
        assertTrue(shadowOf(board).wasClearCacheCalled() && shadowOf(board).wasClearHistoryCalled())
        assertNull(cookies.getCookie(UrlPolicy.START_URL))
        assertEquals(UrlPolicy.START_URL, shown)
    }

    @Test
    fun menuRotationTurnsTheContentAndIsKept() {
        menu(2)
        // Item 1 is 90 degrees.
        shadowOf(dialog).clickOnItem(1)
        val content = activity.findViewById<View>(R.id.content)!!
        assertEquals(90f, content.rotation)
        // Turned a quarter, the content's layout width equals the screen's height.
        assertEquals(activity.resources.displayMetrics.heightPixels, content.layoutParams.width)

        // A fresh launch reads the saved angle back, and the chooser then shows it checked.
        activity = launch()
        assertEquals(90f, activity.findViewById<View>(R.id.content)!!.rotation)
        menu(2)
        assertEquals(1, dialog.listView.checkedItemPosition)
    }

    @Test
    fun menuAboutShowsAboutBody() {
        menu(3)
        assertEquals(activity.getString(R.string.about_body), shadowOf(dialog).message)
    }

    @Test
    fun backAsksBeforeLeaving() {
        press(KeyEvent.KEYCODE_BACK)
        assertEquals(activity.getString(R.string.back_confirm_title), shadowOf(dialog).title)
        click(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(activity.isFinishing)
        press(KeyEvent.KEYCODE_BACK)
        // BACK finishes the activity only through the positive button.
        click(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }
}
