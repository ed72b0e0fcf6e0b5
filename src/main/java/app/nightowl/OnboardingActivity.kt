/*
 * Walks a new user through three setup pages in a pager: the time they usually fall asleep, a
 * bedtime reminder with chosen weekdays, and a teeth-brushing reminder. Each page's OK button
 * commits its choices to the preferences, and later pages build on what earlier ones stored. The
 * second page derives bedtime from the hour and minute the first page saved. The third subtracts
 * its lead time from getBedTimeCalendar. Every step logs an analytics event, and OneSignal tags
 * are sent on background threads. The last page starts MainActivity with a finishOnboarding extra
 * and finishes this activity.
 */
package app.nightowl

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.onesignal.OneSignal
import kotlinx.android.synthetic.main.activity_onboarding.*
import kotlinx.android.synthetic.main.fragment_brush_teeth.*
import kotlinx.android.synthetic.main.fragment_early_sleep.*
import kotlinx.android.synthetic.main.fragment_now_sleep_time.*
import java.util.Calendar
import kotlin.concurrent.thread

class OnboardingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Logged on every creation of the activity, including re-creation.
        Answers.getInstance().logCustom(CustomEvent("onboarding activity"))

        setContentView(R.layout.activity_onboarding)

        view_pager.adapter = OnboardingPagerAdapter(supportFragmentManager)
        // A limit of 5 is above the three pages, so every fragment stays attached and its
        // listeners are not rebuilt when the user swipes between pages.
        view_pager.offscreenPageLimit = 5
    }

    /**
     * Maps pager positions to pages; any position other than 0 or 1 gives BrushTeethFragment, and
     * getCount keeps positions within 0..2.
     */
    class OnboardingPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return if (position == 0) {
                NowSleepTimeFragment()
            } else if (position == 1) {
                EarlySleepFragment()
            } else {
                BrushTeethFragment()
            }
        }

        override fun getCount(): Int {
            return 3
        }

        class NowSleepTimeFragment : Fragment() {
            override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
                return inflater.inflate(R.layout.fragment_now_sleep_time, null)
            }

            override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
                super.onViewCreated(view, savedInstanceState)

                // The picker follows the device's 12/24-hour setting and starts at 1:30, the same
                // fallback EarlySleepFragment uses when no sleep time is stored.
                timePicker.setIs24HourView(DateFormat.is24HourFormat(context))
                timePicker.currentMinute = 30
                timePicker.currentHour = 1

                view.findViewById<TextView>(R.id.uiOk).setOnClickListener {
                    (context as OnboardingActivity).view_pager.currentItem = 1
                    // Committed synchronously, so the values are already stored by the time
                    // EarlySleepFragment reads them with its own OK button.
                    context!!.getPreferences().edit().putInt(nowSleepHourKey, timePicker.currentHour).putInt(nowSleepMinuteKey, timePicker.currentMinute).commit()
                    Answers.getInstance().logCustom(CustomEvent("now sleep done").putCustomAttribute(nowSleepHourKey, timePicker.currentHour).putCustomAttribute(nowSleepMinuteKey, timePicker.currentMinute))
                }
            }
        }

        class EarlySleepFragment : Fragment() {
            override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
                return inflater.inflate(R.layout.fragment_early_sleep, null)
            }

            override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
                super.onViewCreated(view, savedInstanceState)

                val preferences = context!!.getPreferences()
                // The views are paired by index with weekDayNames and defaultCheckedDays, so all
                // three must list the days in the same order.
                val textViews = arrayOf(uiSun, uiMon, uiTue, uiWed, uiThu, uiFri, uiSat)
                for ((index, name) in weekDayNames.withIndex()) {
                    // Each day's flag is stored under its name plus "_IS_CHECKED"; a day with no
                    // stored flag falls back to defaultCheckedDays.
                    if (preferences.getBoolean(name + "_IS_CHECKED", defaultCheckedDays[index])) {
                        textViews[index].setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.text_checked_circle_background))
                    } else {
                        textViews[index].setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.text_unchecked_circle_background))
                    }

                    // Toggles the day's checked state and updates its background
                    textViews[index].setOnClickListener {
                        // The event name carries the new state, which is computed before the flag
                        // is flipped on the next line.
                        Answers.getInstance().logCustom(CustomEvent(name+" check " + !preferences.getBoolean(name + "_IS_CHECKED", defaultCheckedDays[index])))
                        // The write is committed before it is read back below, so the drawn
                        // background matches the stored value.
                        preferences.edit().putBoolean(name + "_IS_CHECKED", !preferences.getBoolean(name + "_IS_CHECKED", defaultCheckedDays[index])).commit()
                        if (preferences.getBoolean(name + "_IS_CHECKED", defaultCheckedDays[index])) {
                            textViews[index].setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.text_checked_circle_background))
                        } else {
                            textViews[index].setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.text_unchecked_circle_background))
                        }
                    }
                }

                view.findViewById<TextView>(R.id.uiOk).setOnClickListener {
                    // An empty field means zero minutes; text that is no int leaves the page as it is.
                    val beforeSleepMin = if (uiEarlySleepEditText.text.toString().isEmpty()) 0 else uiEarlySleepEditText.text.toString().toIntOrNull() ?: return@setOnClickListener
                    // Seconds and milliseconds are zeroed so only the hour and minute set below
                    // carry meaning.
                    val calendar = Calendar.getInstance()
                    calendar.set(Calendar.SECOND, 0)
                    calendar.set(Calendar.MILLISECOND, 0)

                    calendar.set(Calendar.HOUR_OF_DAY, context!!.getPreferences().getInt(nowSleepHourKey, 1))
                    calendar.set(Calendar.MINUTE, context!!.getPreferences().getInt(nowSleepMinuteKey, 30))
                    // Example: a stored sleep time of 1:30 with 45 minutes gives 0:45. With 120
                    // minutes it gives 23:30, because Calendar.add rolls back into the previous
                    // day and only the hour and minute are kept.
                    calendar.add(Calendar.MINUTE, -1 * beforeSleepMin)

                    // Stores the enable flag, the bedtime and the current time under
                    // firstDayTimestampKey. All of it is committed synchronously before
                    // scheduleBedTimeAlarms is called.
                    context!!.getPreferences().edit().putBoolean(enableBedTimeKey, true).putInt(bedTimeHourKey, calendar.get(Calendar.HOUR_OF_DAY)).putInt(bedTimeMinuteKey, calendar.get(Calendar.MINUTE)).putLong(firstDayTimestampKey, System.currentTimeMillis()).commit()

                    context!!.scheduleBedTimeAlarms()

                    (context as OnboardingActivity).view_pager.currentItem = 2

                    Answers.getInstance().logCustom(CustomEvent("early sleep done").putCustomAttribute(bedTimeHourKey, calendar.get(Calendar.HOUR_OF_DAY)).putCustomAttribute(bedTimeMinuteKey, calendar.get(Calendar.MINUTE)))
                    // Running the tag call on a new thread keeps it off the UI thread.
                    thread { OneSignal.sendTag(enableBedTimeKey, "true") }
                }
            }
        }

        /**
         * Third page: sets a brushing reminder relative to the saved bedtime, or skips it.
         */
        class BrushTeethFragment : Fragment() {
            override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
                return inflater.inflate(R.layout.fragment_brush_teeth, null)
            }

            override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
                super.onViewCreated(view, savedInstanceState)

                view.findViewById<TextView>(R.id.uiOk).setOnClickListener {
                    // The spinner is hidden again only on the invalid-input path; on success the
                    // activity finishes.
                    uiProgress.visibility = View.VISIBLE

                    val calendar = context!!.getBedTimeCalendar()
                    // An empty field means zero minutes; text that is not an int hides the spinner
                    // and leaves the page unchanged. Example: a bedtime of 23:30 with 15 minutes
                    // gives 23:15.
                    val beforeSleepMin = if (uiBrushTeethEditText.text.toString().isEmpty()) 0 else uiBrushTeethEditText.text.toString().toIntOrNull() ?: run {
                        uiProgress.visibility = View.GONE
                        return@setOnClickListener
                    }
                    calendar.add(Calendar.MINUTE, -1 * beforeSleepMin)

                    // The time and enable flag are committed before scheduleBrushTeethAlarms is
                    // called.
                    context!!.getPreferences().edit().putInt(brushTeethHourKey, calendar.get(Calendar.HOUR_OF_DAY)).putInt(brushTeethMinuteKey, calendar.get(Calendar.MINUTE)).putBoolean(enableBrushTeethKey, true).commit()
                    context!!.scheduleBrushTeethAlarms()

                    // Both buttons end onboarding the same way: they start MainActivity with
                    // finishOnboarding set to true, then finish this activity so it leaves the
                    // back stack.
                    val intent = Intent(context, MainActivity::class.java)
                    intent.putExtra("finishOnboarding", true)
                    context!!.startActivity(intent)
                    (context as OnboardingActivity).finish()

                    Answers.getInstance().logCustom(CustomEvent("brush teeth done").putCustomAttribute(brushTeethHourKey, calendar.get(Calendar.HOUR_OF_DAY)).putCustomAttribute(brushTeethMinuteKey, calendar.get(Calendar.MINUTE)))
                    thread { OneSignal.sendTag(enableBrushTeethKey, "true") }
                }

                // Skip: still stores a brushing time 10 minutes before bedtime, but with the
                // enable flag false, and schedules no alarm.
                view.findViewById<TextView>(R.id.uiCancel).setOnClickListener {
                    uiProgress.visibility = View.VISIBLE

                    val calendar = context!!.getBedTimeCalendar()
                    calendar.add(Calendar.MINUTE, -10)

                    context!!.getPreferences().edit().putInt(brushTeethHourKey, calendar.get(Calendar.HOUR_OF_DAY)).putInt(brushTeethMinuteKey, calendar.get(Calendar.MINUTE)).putBoolean(enableBrushTeethKey, false).commit()

                    val intent = Intent(context, MainActivity::class.java)
                    intent.putExtra("finishOnboarding", true)
                    context!!.startActivity(intent)
                    (context as OnboardingActivity).finish()

                    Answers.getInstance().logCustom(CustomEvent("brush teeth cancel"))
                    // Reports the disabled state as the string "false", mirroring the "true" sent
                    // by the OK button.
                    thread { OneSignal.sendTag(enableBrushTeethKey, "false") }
                }
            }
        }
    }
}
