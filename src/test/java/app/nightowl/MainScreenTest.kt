/*
 * Checks the main page as Host.startMain opens it for a user who finished onboarding. The tests
 * cover its texts, switches, day circles and panels, and how day clicks, the time picker, the
 * switches and the minute tick change the stored values, the scheduled alarms and the countdown.
 * Day circles are told apart by the drawable resource their background was created from.
 */
package app.nightowl

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * createdFromResId is the drawable resource the background came from: either
     * text_checked_circle_background or text_unchecked_circle_background.
     */
    private fun background(view: View, id: Int) = shadowOf(view.findViewById<View>(id).background).createdFromResId

    @Test
    fun mainScreenShowsDaysTimesSwitchesAndDays() {
        // A first day three days and one minute ago gives 3 full days in uiDays.
        preferences.edit().putLong(firstDayTimestampKey, System.currentTimeMillis() - 3 * 86400000L - 60000)
                .putInt(bedTimeHourKey, 22).putInt(bedTimeMinuteKey, 45).commit()
        val view = Host().startMain().mainView()
        assertEquals(app.getString(R.string.main_days_text, 3L), view.text(R.id.uiDays))
        assertEquals(app.getString(R.string.main_bed_time_text, "10:45 PM"), view.text(R.id.uiBedTimeTextView))
        // No brush-teeth time is stored here, so the text shows the app's default brush time of
        // 1:05 AM.
        assertEquals(app.getString(R.string.main_brush_teeth_text, "1:05 AM"), view.text(R.id.uiBrushTeethTextView))
        assertTrue(view.findViewById<Switch>(R.id.uiBedTimeSwitch).isChecked)
        assertFalse(view.findViewById<Switch>(R.id.uiBrushTeethSwitch).isChecked)
        assertEquals(R.drawable.text_checked_circle_background, background(view, R.id.uiSun))
        assertEquals(R.drawable.text_unchecked_circle_background, background(view, R.id.uiSat))
        assertTrue(view.isVisible(R.id.uiCountDown) && view.isVisible(R.id.uiMainNightOwlSettingLinearLayout))
        assertFalse(view.isVisible(R.id.uiBedTimeButtonLinearLayout))
    }

    @Test
    fun dayToggleReschedulesBedTimeButNotANeverEnabledBrushTeeth() {
        val view = Host().startMain().mainView()
        // Friday starts unchecked, so checking it takes the bed-time days from five to six, while
        // brush teeth, never enabled, gets no alarms.
        view.findViewById<View>(R.id.uiFri).performClick()
        awaitThreads()
        assertEquals(R.drawable.text_checked_circle_background, background(view, R.id.uiFri))
        assertEquals(6, requestCodes().count { it in bedTimeRequestCodes })
        assertTrue(requestCodes().none { it in brushTeethRequestCodes })
    }

    @Test
    fun pickingATimeStoresItEnablesItsAlarmAndRewritesItsText() {
        // Bed time starts disabled, so the checks below show that picking a time turns it on.
        preferences.edit().putBoolean(enableBedTimeKey, false).commit()
        val view = Host().startMain().mainView()
        val timeText = view.findViewById<TextView>(R.id.uiBedTimeTextView)
        (timeText.text as Spanned).getSpans(0, timeText.text.length, ClickableSpan::class.java)[0].onClick(timeText)
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        dialog.updateTime(22, 45)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitThreads()
        assertEquals(22, preferences.getInt(bedTimeHourKey, -1))
        assertEquals(45, preferences.getInt(bedTimeMinuteKey, -1))
        assertTrue(preferences.getBoolean(enableBedTimeKey, false))
        assertTrue(view.findViewById<Switch>(R.id.uiBedTimeSwitch).isChecked)
        assertEquals(app.getString(R.string.main_bed_time_text, "10:45 PM"), timeText.text.toString())
        // Five bed-time alarms are expected, one per day checked by default.
        assertEquals(5, requestCodes().count { it in bedTimeRequestCodes })
    }

    @Test
    fun switchingBedTimeOffCancelsItsAlarms() {
        val view = Host().startMain().mainView()
        app.scheduleBedTimeAlarms()
        awaitThreads()
        assertEquals(5, alarms.scheduledAlarms.size)
        // The alarms were set directly beforehand, so the click must both store false and cancel
        // all five.
        view.findViewById<View>(R.id.uiBedTimeSwitch).performClick()
        assertFalse(preferences.getBoolean(enableBedTimeKey, true))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun countdownNamesTheNextAlarmShowsZeroUnderAMinuteAndFollowsTheMinuteTick() {
        // Keeps the whole test inside one minute.
        val second = Calendar.getInstance()[Calendar.SECOND]
        // From second 45 on, the test sleeps for (61 - second) seconds, for example 16 s at second
        // 45, so it lands at second 1 of the next minute; this keeps both alarms in the future and
        // the minute counts below fixed.
        if (second >= 45) {
            Thread.sleep((61 - second) * 1000L)
        }
        // Brush teeth is one minute on and bed time two. At 10:00:20 that means 10:01 and 10:02,
        // so bed time is 1 min 40 s away and shows as 1 minute, while brush teeth, off by default,
        // is not counted yet.
        val brushTeeth = Calendar.getInstance().apply { add(Calendar.MINUTE, 1) }
        val bedTime = Calendar.getInstance().apply { add(Calendar.MINUTE, 2) }
        val editor = preferences.edit()
        weekDayNames.forEach { editor.putBoolean(it + "_IS_CHECKED", true) }
        editor.putInt(brushTeethHourKey, brushTeeth[Calendar.HOUR_OF_DAY]).putInt(brushTeethMinuteKey, brushTeeth[Calendar.MINUTE])
                .putInt(bedTimeHourKey, bedTime[Calendar.HOUR_OF_DAY]).putInt(bedTimeMinuteKey, bedTime[Calendar.MINUTE]).commit()
        val view = Host().startMain().mainView()
        val minute = app.getString(R.string.minute)
        assertEquals(app.getString(R.string.main_bed_time_count_down_text, "1$minute"), view.text(R.id.uiCountDown))

        view.findViewById<View>(R.id.uiBrushTeethSwitch).performClick()
        // Switching brush teeth on makes it the next alarm, and being under a minute away it shows
        // as 0.
        assertEquals(app.getString(R.string.main_brush_teeth_count_down_text, "0$minute"), view.text(R.id.uiCountDown))

        preferences.edit().putBoolean(enableBedTimeKey, false).putBoolean(enableBrushTeethKey, false).commit()
        // With both alarms disabled, the minute-tick broadcast redraws the countdown as empty.
        app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        idle()
        assertEquals("", view.text(R.id.uiCountDown))
    }

    @Test
    fun mainScreenPagesToTheSettingsAndBackLeavesTheAppRunning() {
        val activity = Host().startMain()
        activity.findViewById<ViewPager>(R.id.view_pager).currentItem = 1
        idle()
        // After paging to index 1, the settings fragment is the one marked as visible to the user.
        assertTrue(activity.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>()[0].userVisibleHint)
        // Pressing back from the settings page does not finish the activity.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }
}
