package app.nightowl

import android.app.AlarmManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Looper
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

// Test helpers that play the Android host's part around the app: its service binding and starts,
// its alarms, its alarm sound and the app's background threads.

val app: Application
    get() = RuntimeEnvironment.getApplication()

val preferences: SharedPreferences
    get() = app.getPreferences()

val alarms: ShadowAlarmManager
    get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Waits for the threads that the app starts to schedule alarms and send tags. */
fun awaitThreads() {
    // Unnamed Java threads are named "Thread-N"; each join waits at most 10 s, so a hung thread
    // cannot hang the test.
    Thread.getAllStackTraces().keys.filter { it.name.startsWith("Thread-") && it != Thread.currentThread() }
            .forEach { it.join(10_000) }
}

fun requestCodes(): List<Int> = alarms.scheduledAlarms.map { shadowOf(it.operation).requestCode }

/** Gives the device an alarm sound at an audible volume; returns the players that ring it. */
fun givenAnAlarmSound(): List<ShadowMediaPlayer> {
    val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
    // Registers the alarm sound with a 1000 ms duration and no preparation delay, so a player can
    // prepare it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(1000, 0))
    val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Stream types 0 to 5 include STREAM_ALARM (4).
    for (stream in 0..5) {
        audioManager.setStreamVolume(stream, 5, 0)
    }
    val players = ArrayList<ShadowMediaPlayer>()
    // Collects every player created after this call.
    ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
    return players
}

/** RingtonePlayingService as the host runs it: bound to MainActivity and started by the app. */
class Host {
    val service = Robolectric.buildService(RingtonePlayingService::class.java).create()

    init {
        // MainActivity's bindService then connects to this same service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, RingtonePlayingService::class.java), service.get().onBind(null))
    }

    /** Starts the launcher activity of a user who finished onboarding. */
    fun startMain(): MainActivity {
        if (!preferences.contains(firstDayTimestampKey)) {
            preferences.edit().putLong(firstDayTimestampKey, System.currentTimeMillis()).commit()
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // Drops starts made during setup, so deliverStarts sees only those the test caused.
        shadowOf(app).clearStartedServices()
        return activity
    }

    fun ring(isBrushTeeth: Boolean) {
        service.withIntent(Intent(app, RingtonePlayingService::class.java).putExtra(isBrushTeethKey, isBrushTeeth))
                .startCommand(0, 1)
        awaitThreads()
        idle()
    }

    /** Hands each service start that the app asked for on to the service. */
    fun deliverStarts() {
        while (true) {
            // A delivered start may queue another; the loop runs until none is left.
            val intent = shadowOf(app).nextStartedService ?: break
            service.withIntent(intent).startCommand(0, 1)
        }
        awaitThreads()
        idle()
    }
}

/**
 * Throws if the main page's view has not been created.
 */
fun MainActivity.mainView(): View = supportFragmentManager.fragments.filterIsInstance<MainFragment>()[0].view!!

fun View.isVisible(id: Int): Boolean = findViewById<View>(id).visibility == View.VISIBLE
