package ca.alvoro.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Launches the kiosk activity on boot so the device shows the board after a power
 * cycle without a manual step.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Only boot broadcasts pass. The second string is an alternate power-on action that some
        // devices send instead of the standard one.
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != "android.intent.action.QUICKBOOT_POWERON"
        ) {
            return
        }
        try {
            // A launch failure is caught, so the receiver itself never throws.
            context.startActivity(MainActivity.launchIntent(context))
            Log.i(TAG, "boot: launched")
        } catch (e: Exception) {
            // A blocked background launch is only logged, so it is visible on-device.
            Log.w(TAG, "boot: could not launch", e)
        }
    }

    companion object {
        private const val TAG = "KynTvBoot"
    }
}
