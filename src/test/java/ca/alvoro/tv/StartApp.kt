/*
 * Launches the activity as AppTest does and prints the application and activity classes, the
 * board's last loaded URL and whether the card is visible; it asserts nothing.
 */
package ca.alvoro.tv

import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The README's start command: starts the app as the TV does and prints what the screen holds. */
class StartApp : AppTest() {
    @Test
    fun start() {
        val activity = launch()
        println("application: ${activity.application.javaClass.name}, activity: ${activity.javaClass.name}")
        println("board shows: ${shadowOf(activity.findViewById<WebView>(R.id.board_webview)).lastLoadedUrl}")
        val card = activity.findViewById<View>(R.id.reconnecting_card)!!.visibility == View.VISIBLE
        println("reconnecting card shown: $card")
    }
}
