package app.nightowl

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Receives every scheduled bed-time, brush-teeth and snooze alarm and starts the service that rings
 * it. Brush-teeth alarms carry isBrushTeethKey; the others carry no extra and ring bed time.
 */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val ringtoneIntent = Intent(context, RingtonePlayingService::class.java)
        // Copied with a false default, so snooze and bed-time alarms, which carry no extra, ring
        // bed time.
        ringtoneIntent.putExtra(isBrushTeethKey, intent.getBooleanExtra(isBrushTeethKey, false))
        // From O on a background start must be a foreground one; the service goes foreground
        // when it rings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(ringtoneIntent)
        } else {
            context.startService(ringtoneIntent)
        }
    }
}
