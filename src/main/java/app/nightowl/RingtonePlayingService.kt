/*
 * Rings, snoozes and stops two alarm flows, brush teeth and bed time, choosing the flow from
 * boolean extras on each start intent. A ringing start takes a short wake lock, stops any earlier
 * sound and vibration, posts a foreground notification, publishes the new alarmState, then starts
 * vibration and sound as the preferences allow and schedules the next alarms. A stop start resets
 * alarmState, silences the ringtone and vibrator and drops the notification. Clients in the same
 * process bind through LocalBinder and register a StateListener, which then hears every state
 * change made in onStartCommand.
 */
package app.nightowl

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.NotificationCompat

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent

/**
 * Plays the alarm sound and vibration for the bed time and brush teeth alarms
 * and keeps the alarm notification in the foreground.
 */
class RingtonePlayingService : Service() {

    /**
     * Receives the current alarm state. The values passed are stopRequestCode, snoozeRequestCode,
     * wakeRequestCode (brush teeth ringing) or dismissRequestCode (bed time ringing).
     */
    interface StateListener {
        fun onStateChanged(state: Int)
    }

    /**
     * Only one listener is held; a new setCallback replaces the old one and passing null detaches
     * it.
     */
    private var callback: StateListener? = null

    /**
     * The current state is pushed at once, so a client that binds while an alarm is ringing sees
     * wakeRequestCode or dismissRequestCode without waiting for the next change.
     */
    fun setCallback(callback: StateListener?) {
        this.callback = callback
        this.callback?.onStateChanged(alarmState)
    }

    /**
     * Kept across start commands so a later stop intent can stop the same Ringtone that a ringing
     * intent started.
     */
    private var ringtone: Ringtone? = null

    /**
     * Fetched lazily on first use, so starting and cancelling vibration always go through the same
     * Vibrator instance.
     */
    val mVibrator: Vibrator by lazy {
        getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }

    /**
     * Replaced on each ringing start; because it is acquired with a timeout it releases itself,
     * and no release call is made here.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Starts as stopRequestCode, so a listener registered before any alarm has rung is told the
     * alarm is stopped.
     */
    private var alarmState = stopRequestCode

    /**
     * Returns the live service object, so this binding only works for clients in the same process.
     */
    inner class LocalBinder : Binder() {
        fun getService(): RingtonePlayingService = this@RingtonePlayingService
    }

    override fun onBind(intent: Intent?): IBinder {
        return LocalBinder()
    }

    /**
     * A null intent does nothing. The brush teeth extra is checked first, then snooze, so an
     * intent carrying both is handled as brush teeth. START_NOT_STICKY keeps the system from
     * restarting the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            val preferences = getPreferences()
            if (intent.getBooleanExtra(isBrushTeethKey, false)) {
                // Stop intents for this branch come from the brush teeth notification below, which
                // sets both the brush teeth and stop extras.
                if (intent.getBooleanExtra(isStopKey, false)) {
                    Answers.getInstance().logCustom(CustomEvent("brush teeth alarm stop"))
                    alarmState = stopRequestCode
                    callback?.onStateChanged(alarmState)
                    // This value is true, it's going to stop alarm
                    ringtone?.stop()
                    mVibrator.cancel()
                    // Passing true also removes the notification posted under id 1.
                    stopForeground(true)
                } else {
                    Answers.getInstance().logCustom(CustomEvent("brush teeth alarm coming"))

                    val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                    // ACQUIRE_CAUSES_WAKEUP makes the dim screen lock also turn the screen on when
                    // the alarm fires.
                    wakeLock = pm.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK or
                            PowerManager.ACQUIRE_CAUSES_WAKEUP), "RingtonePlayingService")
                    // Held for at most 15000 ms, which is 15 seconds.
                    wakeLock?.acquire(15000)

                    // stop the ringtone
                    ringtone?.stop()
                    // Any earlier ringtone and vibration are stopped first, because the ringtone
                    // field is overwritten below and an older sound would otherwise keep playing
                    // with nothing left to stop it.
                    mVibrator.cancel()

                    // From Android O a notification needs a channel; creating one again with the
                    // same id does not add a second channel.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // create the notification channel
                        val channel = NotificationChannel(nightOwlKey, nightOwlChannelKey, NotificationManager.IMPORTANCE_HIGH)

                        // register the channel with the system
                        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        notificationManager.createNotificationChannel(channel)
                        // Tapping the notification sends this intent back to the service, which
                        // then runs the brush teeth stop branch above.
                        val mIntent = Intent(this, RingtonePlayingService::class.java)
                        mIntent.putExtra(isBrushTeethKey, true)
                        mIntent.putExtra(isStopKey, true)


                        val notification = Notification.Builder(applicationContext, nightOwlKey)
                                .setContentTitle(getString(R.string.notification_brush_teeth_title))
                                .setContentText(getString(R.string.notification_brush_teeth))
                                .setContentIntent(PendingIntent.getService(this, 2, mIntent, 0))
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setAutoCancel(true)
                                .build()

                        // Every branch posts under id 1, so each new foreground notification
                        // replaces the previous one.
                        startForeground(1, notification)

                    } else {


                        val mIntent = Intent(this, RingtonePlayingService::class.java)
                        mIntent.putExtra(isBrushTeethKey, true)
                        mIntent.putExtra(isStopKey, true)

                        // Before O there is no channel, so priority, lock screen visibility and
                        // default vibration are set on the notification itself.
                        val notification = NotificationCompat.Builder(this)
                                .setContentTitle(getString(R.string.notification_brush_teeth_title))
                                .setContentText(getString(R.string.notification_brush_teeth))
                                .setContentIntent(PendingIntent.getService(this, 2, mIntent, 0))
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                                .setAutoCancel(true)
                                .build()
                        startForeground(1, notification)
                    }

                    // wakeRequestCode marks brush teeth as ringing; listeners hear it after the
                    // notification is posted and before sound starts.
                    alarmState = wakeRequestCode
                    callback?.onStateChanged(alarmState)

                    // The preference defaults to true, so vibration runs when the setting was
                    // never saved.
                    if (preferences.getBoolean(brushTeethVibrateKey, true)) {
                        // Values alternate off and on in milliseconds: wait 1000, vibrate 400. Its
                        // 48 values make 24 pairs, so one pass lasts 24 × 1400 = 33600 ms before
                        // repeating.
                        val pattern = longArrayOf(1_000, 400, 1_000, 400, 1_000, 400, 1_000, 400, 1_000, 400,
                                1_000, 400, 1_000, 400, 1_000, 400, 1_000, 400, 1_000, 400,
                                1_000, 400, 1_000, 400, 1_000, 400, 1_000, 400, 1_000, 400,
                                1_000, 400, 1_000, 400, 1_000, 400, 1_000, 400, 1_000, 400,
                                1_000, 400, 1_000, 400, 1_000, 400, 1_000, 400)
                        // Repeat index 0 loops from the start of the pattern until
                        // mVibrator.cancel() is called by a stop, snooze or later ring.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mVibrator.vibrate(VibrationEffect.createWaveform(pattern, 0))

                        } else {
                            // deprecated in API 26
                            mVibrator.vibrate(pattern, 0)
                        }
                    }

                    // Sound also defaults to on when the preference is missing.
                    if (preferences.getBoolean(brushTeethSoundKey, true)) {

                        // When no default alarm sound exists, the default notification sound is
                        // used instead.
                        val finalUri: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

                        // If getRingtone returns null, the ?. on the next line skips playing.
                        ringtone = RingtoneManager.getRingtone(this, finalUri)
                        ringtone?.play()
                    }

                    // Alarms for the next occurrence are scheduled only on KitKat and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        scheduleBrushTeethAlarms()
                    }
                }
            } else if (intent.getBooleanExtra(isSnoozeKey, false)) {

                // Snooze silences the alarm and swaps the notification, but takes no wake lock and
                // schedules nothing.
                alarmState = snoozeRequestCode
                callback?.onStateChanged(alarmState)
                ringtone?.stop()
                mVibrator.cancel()

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // create the notification channel
                    val channel = NotificationChannel(nightOwlKey, nightOwlChannelKey, NotificationManager.IMPORTANCE_HIGH)

                    // register the channel with the system
                    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.createNotificationChannel(channel)
                    // On O and later a tap on the snooze notification runs the brush teeth stop
                    // branch; on older versions the intent below sets the brush teeth extra to
                    // false, so a tap runs the bed time stop branch. Both end in stopRequestCode.
                    val mIntent = Intent(this, RingtonePlayingService::class.java)
                    mIntent.putExtra(isBrushTeethKey, true)
                    mIntent.putExtra(isStopKey, true)


                    val notification = Notification.Builder(applicationContext, nightOwlKey)
                            .setContentTitle(getString(R.string.notification_snooze_title))
                            .setContentText(getString(R.string.notification_snooze))
                            .setContentIntent(PendingIntent.getService(this, 2, mIntent, 0))
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setAutoCancel(true)
                            .build()

                    startForeground(1, notification)

                } else {
                    val mIntent = Intent(this, RingtonePlayingService::class.java)
                    mIntent.putExtra(isBrushTeethKey, false)
                    mIntent.putExtra(isStopKey, true)

                    val notification = NotificationCompat.Builder(this)
                            .setContentTitle(getString(R.string.notification_snooze_title))
                            .setContentText(getString(R.string.notification_snooze))
                            .setContentIntent(PendingIntent.getService(this, 2, mIntent, 0))
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setAutoCancel(true)
                            .build()
                    startForeground(1, notification)
                }
            } else {
                // Any intent without the brush teeth or snooze extras lands here, so an intent
                // with no extras at all rings the bed time alarm.
                if (intent.getBooleanExtra(isStopKey, false)) {
                    Answers.getInstance().logCustom(CustomEvent("bed time alarm stop"))
                    alarmState = stopRequestCode
                    callback?.onStateChanged(alarmState)
                    // This value is true, it's going to stop alarm
                    ringtone?.stop()
                    mVibrator.cancel()
                    // As in the brush teeth stop, the notification is removed together with the
                    // foreground state.
                    stopForeground(true)
                } else {
                    Answers.getInstance().logCustom(CustomEvent("bed time alarm coming"))

                    val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                    wakeLock = pm.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK or
                            PowerManager.ACQUIRE_CAUSES_WAKEUP), "RingtonePlayingService")
                    wakeLock?.acquire(15000)

                    // stop the ringtone
                    ringtone?.stop()
                    mVibrator.cancel()

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // create the notification channel
                        val channel = NotificationChannel(nightOwlKey, nightOwlChannelKey, NotificationManager.IMPORTANCE_HIGH)

                        // register the channel with the system
                        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        notificationManager.createNotificationChannel(channel)
                        // Tapping the bed time notification opens MainActivity instead of sending
                        // a stop intent, so ringing continues until a stop intent reaches this
                        // service.
                        val mIntent = Intent(this, MainActivity::class.java)
                        val notification = Notification.Builder(applicationContext, nightOwlKey)
                                .setContentTitle(getString(R.string.notification_bed_time_title))
                                .setContentText(getString(R.string.notification_bed_time))
                                .setContentIntent(PendingIntent.getActivity(this, 2, mIntent, 0))
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setAutoCancel(true)
                                .build()

                        startForeground(1, notification)

                    } else {

                        val mIntent = Intent(this, MainActivity::class.java)
                        val notification = NotificationCompat.Builder(this)
                                .setContentTitle(getString(R.string.notification_bed_time_title))
                                .setContentText(getString(R.string.notification_bed_time))
                                .setContentIntent(PendingIntent.getActivity(this, 2, mIntent, 0))
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                                .setAutoCancel(true)
                                .build()
                        startForeground(1, notification)
                    }

                    // dismissRequestCode marks bed time as ringing.
                    alarmState = dismissRequestCode
                    callback?.onStateChanged(alarmState)

                    // Bed time vibration uses its own preference key, also defaulting to true, and
                    // the same 1000/400 pattern.
                    if (preferences.getBoolean(bedTimeVibrateKey, true)) {
                        val pattern = longArrayOf(1_000, 400, 1_000, 400, 1_000, 400, 1_000, 400, 1_000, 400,
                                1_000, 400, 1_000, 400, 1_000, 400, 1_000, 400, 1_000, 400,
                                1_000, 400, 1_000, 400, 1_000, 400, 1_000, 400, 1_000, 400,
                                1_000, 400, 1_000, 400, 1_000, 400, 1_000, 400, 1_000, 400,
                                1_000, 400, 1_000, 400, 1_000, 400, 1_000, 400)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mVibrator.vibrate(VibrationEffect.createWaveform(pattern, 0))

                        } else {
                            // deprecated in API 26
                            mVibrator.vibrate(pattern, 0)
                        }
                    }

                    // Bed time sound has its own preference key and the same
                    // alarm-then-notification fallback.
                    if (preferences.getBoolean(bedTimeSoundKey, true)) {

                        val finalUri: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

                        ringtone = RingtoneManager.getRingtone(this, finalUri)
                        ringtone?.play()
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Bed time alarms are rescheduled only on KitKat and later, as in the
                        // brush teeth branch.
                        scheduleBedTimeAlarms()
                    }
                }
            }
        }
        return START_NOT_STICKY
    }
}
