/*
 * Drives the alarm path from end to end under Robolectric. Alarms are scheduled through the app's
 * schedule functions and fired through the shadow alarm manager. Host rings them by handing
 * service starts to RingtonePlayingService by hand, and the main page's panel is checked through
 * MainActivity's alarm mode. After each step the tests wait for the app's background threads with
 * awaitThreads and then idle the main looper, because schedules and rings can only be checked once
 * both have run.
 */
package app.nightowl

import android.app.AppOpsManager
import android.app.Notification
import android.content.Context
import android.os.Process
import android.os.Vibrator
import android.provider.Settings
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AlarmTest {

    /**
     * Lazy, so the vibrator shadow is fetched only once a test is running with its Robolectric
     * application.
     */
    private val vibrator by lazy { shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator) }

    /**
     * Gives the title of the notification the service last put in the foreground; the !! fails the
     * test if ringing never made the service go foreground.
     */
    private fun Host.notificationTitle() =
            shadowOf(service.get()).lastForegroundNotification!!.extras.getString(Notification.EXTRA_TITLE)

    private fun calendarAt(millis: Long) = Calendar.getInstance().apply { timeInMillis = millis }

    @Test
    fun firedBedTimeAlarmRingsBedTimeAndSetsTheAlarmsAgain() {
        val host = Host()
        app.scheduleBedTimeAlarms()
        awaitThreads()
        // Firing takes the alarm off the shadow's list, so the 5 scheduled alarms drop to 4; once
        // the ring is delivered the missing one is set again, giving 5.
        alarms.fireAlarm(alarms.scheduledAlarms[0])
        assertEquals(4, alarms.scheduledAlarms.size)
        idle()
        // Idling first runs the receiver, and the service start it asks for is then handed on to
        // the service.
        host.deliverStarts()
        assertEquals(app.getString(R.string.notification_bed_time_title), host.notificationTitle())
        assertTrue(vibrator.isVibrating)
        assertEquals(5, alarms.scheduledAlarms.size)
    }

    @Test
    fun firedBrushTeethAlarmRingsBrushTeeth() {
        val host = Host()
        preferences.edit().putBoolean(enableBrushTeethKey, true).commit()
        app.scheduleBrushTeethAlarms()
        awaitThreads()
        alarms.fireAlarm(alarms.scheduledAlarms[0])
        idle()
        host.deliverStarts()
        assertEquals(app.getString(R.string.notification_brush_teeth_title), host.notificationTitle())
        // Brush teeth, enabled before scheduling, gets one alarm per checked day, which makes five
        // with the days checked by default.
        assertEquals(5, requestCodes().count { it in brushTeethRequestCodes })
    }

    @Test
    fun schedulingSetsOneAlarmACheckedDayEarlyTimesOnTheNextWeekdayAndPastSlotsAWeekOn() {
        val editor = preferences.edit()
        // Only Sunday is checked, and a 1:15 bed time belongs to Sunday night, so its single alarm
        // falls on Monday at 1:15.
        weekDayNames.forEach { editor.putBoolean(it + "_IS_CHECKED", it == "SUN") }
        editor.putInt(bedTimeHourKey, 1).putInt(bedTimeMinuteKey, 15).commit()
        app.scheduleBedTimeAlarms()
        awaitThreads()
        val monday = calendarAt(alarms.scheduledAlarms.single().triggerAtTime)
        assertEquals(listOf(Calendar.MONDAY, 1, 15), listOf(monday[Calendar.DAY_OF_WEEK], monday[Calendar.HOUR_OF_DAY], monday[Calendar.MINUTE]))

        // A time two minutes back is already past today, so today's slot must move a week on; the
        // checks are that all seven weekdays get one alarm and that each alarm lies within the
        // coming seven days.
        val past = Calendar.getInstance().apply { add(Calendar.MINUTE, -2) }
        weekDayNames.forEach { editor.putBoolean(it + "_IS_CHECKED", true) }
        editor.putInt(bedTimeHourKey, past[Calendar.HOUR_OF_DAY]).putInt(bedTimeMinuteKey, past[Calendar.MINUTE]).commit()
        app.scheduleBedTimeAlarms()
        awaitThreads()
        val now = System.currentTimeMillis()
        val triggers = alarms.scheduledAlarms.map { it.triggerAtTime }
        assertEquals(7, triggers.map { calendarAt(it)[Calendar.DAY_OF_WEEK] }.toSet().size)
        assertTrue(triggers.all { it > now && it <= now + 7 * 86400000L })
    }

    @Test
    fun bedTimeAndBrushTeethOnTheSameMinuteSwitchBrushTeethOff() {
        preferences.edit().putBoolean(enableBrushTeethKey, true).putInt(bedTimeHourKey, 22).putInt(bedTimeMinuteKey, 0)
                .putInt(brushTeethHourKey, 22).putInt(brushTeethMinuteKey, 0).commit()
        // With brush teeth at the same hour and minute as bed time, scheduling switches brush
        // teeth off in the preferences and sets no alarm.
        app.scheduleBrushTeethAlarms()
        awaitThreads()
        assertFalse(preferences.getBoolean(enableBrushTeethKey, true))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun soundAndVibrationFollowTheSettings() {
        // Bed time keeps its sound but not its vibration, and brush teeth keeps its vibration but
        // not its sound; the players list gains an entry for each MediaPlayer the app creates.
        val players = givenAnAlarmSound()
        preferences.edit().putBoolean(bedTimeVibrateKey, false).putBoolean(brushTeethSoundKey, false).commit()
        val host = Host()
        host.ring(isBrushTeeth = false)
        assertEquals(listOf(ShadowMediaPlayer.State.STARTED), players.map { it.state })
        assertFalse(vibrator.isVibrating)

        host.ring(isBrushTeeth = true)
        // No player is left started, so the bed-time sound from the first ring is no longer
        // playing either.
        assertTrue(players.none { it.state == ShadowMediaPlayer.State.STARTED })
        assertTrue(vibrator.isVibrating)
    }

    @Test
    fun bedTimeRingingShowsTurnOffAndSnoozeAndTurnOffBringsBackTheCountdown() {
        val host = Host()
        val activity = host.startMain()
        host.ring(isBrushTeeth = false)
        // dismissRequestCode is the state the service reports while bed time rings. The detach and
        // attach in onStateChanged rebuild the page's view, so the view is looked up again after
        // each state change.
        assertEquals(dismissRequestCode, activity.getAlarmMode())
        val view = activity.mainView()
        assertTrue(view.isVisible(R.id.uiBedTimeButtonLinearLayout))
        assertFalse(view.isVisible(R.id.uiMainNightOwlSettingLinearLayout) || view.isVisible(R.id.uiCountDown))

        view.findViewById<View>(R.id.uiTurnOffBedTimeAlarm).performClick()
        // The click asks for a service start; delivering it lets the service stop ringing and
        // report stopRequestCode.
        host.deliverStarts()
        assertEquals(stopRequestCode, activity.getAlarmMode())
        assertTrue(activity.mainView().isVisible(R.id.uiMainNightOwlSettingLinearLayout) && activity.mainView().isVisible(R.id.uiCountDown))
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun snoozeRingsAgainInFiveMinutesUntilItsTurnedOff() {
        val host = Host()
        val activity = host.startMain()
        host.ring(isBrushTeeth = false)
        activity.mainView().findViewById<View>(R.id.uiSnoozeBedTimeAlarm).performClick()
        host.deliverStarts()
        assertTrue(activity.mainView().isVisible(R.id.uiTurnOffSnoozeBedTimeAlarm))
        assertFalse(activity.mainView().isVisible(R.id.uiTurnOffBrushTeethAlarm))
        assertFalse(vibrator.isVibrating)
        // The snooze alarm is the one whose request code is outside the bed-time set. It must
        // trigger five minutes on, with five seconds of slack for the time the test itself takes.
        val snooze = alarms.scheduledAlarms.single { shadowOf(it.operation).requestCode !in bedTimeRequestCodes }
        assertEquals(5 * 60000.0, (snooze.triggerAtTime - System.currentTimeMillis()).toDouble(), 5000.0)

        activity.mainView().findViewById<View>(R.id.uiTurnOffSnoozeBedTimeAlarm).performClick()
        host.deliverStarts()
        assertEquals(stopRequestCode, activity.getAlarmMode())
        // Turning off the snooze cancels its alarm and leaves only the bed-time alarms.
        assertTrue(requestCodes().all { it in bedTimeRequestCodes })
    }

    @Test
    fun brushTeethRingingShowsItsTurnOffWhichStopsIt() {
        val host = Host()
        val activity = host.startMain()
        host.ring(isBrushTeeth = true)
        assertTrue(activity.mainView().isVisible(R.id.uiTurnOffBrushTeethAlarm))
        assertFalse(activity.mainView().isVisible(R.id.uiTurnOffSnoozeBedTimeAlarm))

        activity.mainView().findViewById<View>(R.id.uiTurnOffBrushTeethAlarm).performClick()
        host.deliverStarts()
        assertEquals(stopRequestCode, activity.getAlarmMode())
        // isForegroundStopped shows that the service left the foreground after the turn-off.
        assertTrue(shadowOf(host.service.get()).isForegroundStopped)
    }

    @Test
    fun turnOffDimsTheScreenOnlyWithWriteAccessAndCountsEveryTurnOff() {
        preferences.edit().putBoolean(bedTimeBrightnessKey, true).commit()
        // Brightness is 200 before the turn-off; with write access the turn-off sets it to 30 and
        // raises the turn-off counter to 1.
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 200)
        val host = Host()
        val activity = host.startMain()
        host.ring(isBrushTeeth = false)
        activity.mainView().findViewById<View>(R.id.uiTurnOffBedTimeAlarm).performClick()
        assertEquals(30, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
        assertEquals(1, preferences.getInt(turnOffBedTimeAlarmKey, 0))

        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 200)
        val appOps = app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // MODE_ERRORED takes write-settings access away, so the next turn-off must leave
        // brightness at 200 yet still count, raising the counter to 2.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        // Hands on the starts still queued from the first turn-off, so the service is done with
        // them before it rings again.
        host.deliverStarts()
        host.ring(isBrushTeeth = false)
        activity.mainView().findViewById<View>(R.id.uiTurnOffBedTimeAlarm).performClick()
        assertEquals(200, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
        assertEquals(2, preferences.getInt(turnOffBedTimeAlarmKey, 0))
    }
}
