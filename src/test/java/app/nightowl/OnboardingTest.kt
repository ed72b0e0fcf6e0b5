/*
 * Walks a new user through the three onboarding pages: the current sleep time, how many minutes
 * earlier to sleep and on which days, and how long before bed to brush teeth. Each OK stores times
 * in the preferences and moves the pager on. The last page schedules the alarms and opens
 * MainActivity with finishOnboarding, the extra that MainActivity reads to skip its redirect to
 * onboarding.
 */
package app.nightowl

import android.view.View
import android.widget.EditText
import android.widget.TimePicker
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.nightowl.OnboardingActivity.OnboardingPagerAdapter.BrushTeethFragment
import app.nightowl.OnboardingActivity.OnboardingPagerAdapter.EarlySleepFragment
import app.nightowl.OnboardingActivity.OnboardingPagerAdapter.NowSleepTimeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {

    /**
     * Lazy, so each test builds a fresh onboarding activity the first time it touches a page.
     */
    private val activity by lazy { Robolectric.buildActivity(OnboardingActivity::class.java).setup().get() }

    private inline fun <reified T : Fragment> page(): View =
            activity.supportFragmentManager.fragments.filterIsInstance<T>()[0].view!!

    private fun currentPage() = activity.findViewById<ViewPager>(R.id.view_pager).currentItem

    /**
     * Checks that MainActivity is opened with finishOnboarding set to true, so it skips its
     * redirect, and that onboarding finishes itself.
     */
    private fun assertMainOpened() {
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("finishOnboarding", false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun newUserIsSentFromTheLauncherToOnboarding() {
        // Without a stored first-day timestamp, the launcher activity starts onboarding and
        // finishes.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val launcher = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals(OnboardingActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun onboardingStoresBedAndBrushTimesAndSchedulesTheChosenDays() {
        // Only the hour is set and the minute stays at 30, so the now-sleep time is stored as
        // 1:30.
        page<NowSleepTimeFragment>().findViewById<TimePicker>(R.id.timePicker).hour = 1
        page<NowSleepTimeFragment>().findViewById<View>(R.id.uiOk).performClick()
        assertEquals(1, currentPage())
        assertEquals(1, preferences.getInt(nowSleepHourKey, -1))
        assertEquals(30, preferences.getInt(nowSleepMinuteKey, -1))

        val earlySleep = page<EarlySleepFragment>()
        // Monday starts checked and Friday unchecked, so clicking both turns the default Sunday to
        // Thursday into Sunday, Tuesday, Wednesday, Thursday and Friday.
        earlySleep.findViewById<View>(R.id.uiMon).performClick()
        earlySleep.findViewById<View>(R.id.uiFri).performClick()
        assertEquals(R.drawable.text_unchecked_circle_background, shadowOf(earlySleep.findViewById<View>(R.id.uiMon).background).createdFromResId)
        assertEquals(R.drawable.text_checked_circle_background, shadowOf(earlySleep.findViewById<View>(R.id.uiFri).background).createdFromResId)
        // 120 minutes before 1:30 gives a 23:30 bed time, which is stored as enabled along with
        // the first-day timestamp and scheduled on the five chosen days.
        earlySleep.findViewById<EditText>(R.id.uiEarlySleepEditText).setText("120")
        earlySleep.findViewById<View>(R.id.uiOk).performClick()
        awaitThreads()
        assertEquals(2, currentPage())
        assertEquals(23, preferences.getInt(bedTimeHourKey, -1))
        assertEquals(30, preferences.getInt(bedTimeMinuteKey, -1))
        assertTrue(preferences.getBoolean(enableBedTimeKey, false))
        assertTrue(preferences.contains(firstDayTimestampKey))
        val days = alarms.scheduledAlarms.map { Calendar.getInstance().apply { timeInMillis = it.triggerAtTime }[Calendar.DAY_OF_WEEK] }
        assertEquals(listOf(Calendar.SUNDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY), days.sorted())

        // 15 minutes before 23:30 gives 23:15 for brush teeth, stored as enabled with one alarm
        // per chosen day.
        page<BrushTeethFragment>().findViewById<EditText>(R.id.uiBrushTeethEditText).setText("15")
        page<BrushTeethFragment>().findViewById<View>(R.id.uiOk).performClick()
        awaitThreads()
        assertEquals(23, preferences.getInt(brushTeethHourKey, -1))
        assertEquals(15, preferences.getInt(brushTeethMinuteKey, -1))
        assertTrue(preferences.getBoolean(enableBrushTeethKey, false))
        assertEquals(5, requestCodes().count { it in brushTeethRequestCodes })
        assertMainOpened()
    }

    @Test
    fun emptyMinutesCountAsZeroAndCancelStoresADisabledBrushTimeTenMinutesBeforeBed() {
        // Empty minutes count as 0, so bed time equals the 1:30 now-sleep time.
        page<EarlySleepFragment>().findViewById<View>(R.id.uiOk).performClick()
        assertEquals(1, preferences.getInt(bedTimeHourKey, -1))
        assertEquals(30, preferences.getInt(bedTimeMinuteKey, -1))

        // Cancel stores 1:20, ten minutes before bed, with brush teeth disabled and no brush
        // alarms set, and still opens the main screen.
        page<BrushTeethFragment>().findViewById<View>(R.id.uiCancel).performClick()
        awaitThreads()
        assertEquals(1, preferences.getInt(brushTeethHourKey, -1))
        assertEquals(20, preferences.getInt(brushTeethMinuteKey, -1))
        assertFalse(preferences.getBoolean(enableBrushTeethKey, true))
        assertTrue(requestCodes().none { it in brushTeethRequestCodes })
        assertMainOpened()
    }

    @Test
    fun minutesTooLongForAnIntLeaveEachPageOpenWithNothingStored() {
        val earlySleep = page<EarlySleepFragment>()
        // 99999999999 is above Int's largest value of 2147483647, so the page must refuse it: no
        // bed time is stored and no alarm is set.
        earlySleep.findViewById<EditText>(R.id.uiEarlySleepEditText).setText("99999999999")
        earlySleep.findViewById<View>(R.id.uiOk).performClick()
        assertFalse(preferences.contains(bedTimeHourKey))
        assertTrue(alarms.scheduledAlarms.isEmpty())

        val brushTeeth = page<BrushTeethFragment>()
        brushTeeth.findViewById<EditText>(R.id.uiBrushTeethEditText).setText("99999999999")
        brushTeeth.findViewById<View>(R.id.uiOk).performClick()
        assertFalse(preferences.contains(brushTeethHourKey))
        // The progress view stays hidden and the activity stays open after the refused value.
        assertEquals(View.GONE, brushTeeth.findViewById<View>(R.id.uiProgress).visibility)
        assertFalse(activity.isFinishing)
    }
}
