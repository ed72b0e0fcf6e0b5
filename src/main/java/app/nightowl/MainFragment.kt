/*
 * Drives the main screen, which either shows the alarm settings with a countdown or only the
 * control for the alarm that is ringing, depending on the mode MainActivity reports. Settings live
 * in the shared preferences from getPreferences(): the bed time and brush teeth enable flags,
 * their hour and minute, and one "_IS_CHECKED" flag per weekday. Each settings change is committed
 * first, then the alarms are rescheduled or cancelled through context and activity calls, and
 * refresh() runs last. refresh() recomputes the nearest upcoming alarm into nextAlarmMillis and
 * nextIsBrushTeeth, then redraws the countdown from them. onResume() registers a minute-tick
 * receiver that keeps the countdown current, and onPause() unregisters it; the buttons for a
 * ringing alarm send stop or snooze intents to RingtonePlayingService.
 */
package app.nightowl

import android.app.TimePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.Settings
import androidx.fragment.app.Fragment
import android.text.Spanned
import android.text.SpannableString
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.onesignal.OneSignal
import java.text.SimpleDateFormat
import java.util.Calendar

class MainFragment : Fragment() {


    /**
     * Flips one weekday's "_IS_CHECKED" flag, swaps that day's circle background, rebuilds both
     * alarm schedules and refreshes the countdown. index picks both the view and the default for
     * the current value. onViewCreated passes the same value for index and defaultIndex.
     */
    class DayToggleListener(
            private val dayName: String,
            private val index: Int,
            private val defaultIndex: Int,
            private val fragment: MainFragment,
            private val preferences: SharedPreferences,
            private val views: Array<AutoResizeTextView>
    ) : View.OnClickListener {

        override fun onClick(v: View) {
            // The logged value is the negation of the current flag, read before the write, so it
            // equals the value about to be stored.
            Answers.getInstance().logCustom(CustomEvent(dayName + " check " + !preferences.getBoolean(dayName + "_IS_CHECKED", defaultCheckedDays[index])))
            // commit() writes synchronously, so the read just below and the scheduling calls after
            // it already see the flipped value.
            preferences.edit()
                    .putBoolean(dayName + "_IS_CHECKED", !preferences.getBoolean(dayName + "_IS_CHECKED", defaultCheckedDays[index]))
                    .commit()

            // The key was just written, so this reads the stored value and the default given here
            // has no effect.
            if (preferences.getBoolean(dayName + "_IS_CHECKED", defaultCheckedDays[defaultIndex])) {
                views[index].setBackgroundDrawable(fragment.context!!.resources.getDrawable(R.drawable.text_checked_circle_background))
            } else {
                views[index].setBackgroundDrawable(fragment.context!!.resources.getDrawable(R.drawable.text_unchecked_circle_background))
            }

            // Both alarm kinds fire only on checked days, so both schedules are rebuilt, and
            // refresh() then moves the countdown to the new nearest alarm.
            fragment.context!!.scheduleBedTimeAlarms()
            fragment.context!!.scheduleBrushTeethAlarms()
            fragment.refresh()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // With a null root the inflated view is not attached here; the returned view becomes the
        // fragment's view.
        return inflater.inflate(R.layout.fragment_main, null)
    }

    /**
     * Epoch milliseconds of the nearest upcoming alarm. It is MIN_VALUE until the first
     * computeNextAlarm() and MAX_VALUE when no enabled alarm falls on a checked day;
     * updateCountDown() shows blank text for both.
     */
    private var nextAlarmMillis = Long.MIN_VALUE
    /**
     * Which alarm kind nextAlarmMillis belongs to; it picks the countdown string and is only
     * meaningful while nextAlarmMillis is a real time.
     */
    private var nextIsBrushTeeth = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //region show the views for the current alarm mode
        val alarmMode = (activity as MainActivity).getAlarmMode()
        // Each mode shows one block: stop mode shows the settings panel and countdown, and the
        // other three modes hide the settings and show the single control for the ringing alarm. A
        // mode matching none of the four leaves the layout's own visibilities. Only the settings
        // panel lookup uses !!, so only that view must exist in the layout.
        if (alarmMode == stopRequestCode) {
            view.findViewById<View>(R.id.uiView)?.visibility = View.GONE
            view.findViewById<AutoResizeTextView>(R.id.uiCountDown)?.visibility = View.VISIBLE
            view.findViewById<AutoResizeTextView>(R.id.uiTurnOffBrushTeethAlarm)?.visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.uiBedTimeButtonLinearLayout)?.visibility = View.GONE
            view.findViewById<AutoResizeTextView>(R.id.uiTurnOffSnoozeBedTimeAlarm)?.visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.uiMainNightOwlSettingLinearLayout)!!.visibility = View.VISIBLE
        } else if (alarmMode == wakeRequestCode) {
            view.findViewById<View>(R.id.uiView)?.visibility = View.VISIBLE
            view.findViewById<AutoResizeTextView>(R.id.uiCountDown)?.visibility = View.GONE
            view.findViewById<AutoResizeTextView>(R.id.uiTurnOffBrushTeethAlarm)?.visibility = View.VISIBLE
            view.findViewById<LinearLayout>(R.id.uiBedTimeButtonLinearLayout)?.visibility = View.GONE
            view.findViewById<AutoResizeTextView>(R.id.uiTurnOffSnoozeBedTimeAlarm)?.visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.uiMainNightOwlSettingLinearLayout)!!.visibility = View.GONE
        } else if (alarmMode == dismissRequestCode) {
            view.findViewById<View>(R.id.uiView)?.visibility = View.VISIBLE
            view.findViewById<AutoResizeTextView>(R.id.uiCountDown)?.visibility = View.GONE
            view.findViewById<AutoResizeTextView>(R.id.uiTurnOffBrushTeethAlarm)?.visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.uiBedTimeButtonLinearLayout)?.visibility = View.VISIBLE
            view.findViewById<AutoResizeTextView>(R.id.uiTurnOffSnoozeBedTimeAlarm)?.visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.uiMainNightOwlSettingLinearLayout)!!.visibility = View.GONE
        } else if (alarmMode == snoozeRequestCode) {
            view.findViewById<View>(R.id.uiView)?.visibility = View.VISIBLE
            view.findViewById<AutoResizeTextView>(R.id.uiCountDown)?.visibility = View.GONE
            view.findViewById<AutoResizeTextView>(R.id.uiTurnOffBrushTeethAlarm)?.visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.uiBedTimeButtonLinearLayout)?.visibility = View.GONE
            view.findViewById<AutoResizeTextView>(R.id.uiTurnOffSnoozeBedTimeAlarm)?.visibility = View.VISIBLE
            view.findViewById<LinearLayout>(R.id.uiMainNightOwlSettingLinearLayout)!!.visibility = View.GONE
        }
        //endregion

        val preferences = context!!.getPreferences()
        // Whole days since the first-day timestamp, floored by integer division; for example 36
        // hours gives 1. When the key is missing the default is now, so the count is 0.
        view.findViewById<TextView>(R.id.uiDays)!!.text = context!!.getString(R.string.main_days_text,
                ((System.currentTimeMillis() - context!!.getPreferences().getLong(firstDayTimestampKey, System.currentTimeMillis())) / DateUtils.DAY_IN_MILLIS))

        //region setup switch
        view.findViewById<Switch>(R.id.uiBrushTeethSwitch)!!.isChecked = context!!.getPreferences().getBoolean(enableBrushTeethKey, false)
        // The checked state is assigned before this listener is attached, so restoring it does not
        // tag, log or reschedule anything.
        view.findViewById<Switch>(R.id.uiBrushTeethSwitch).setOnCheckedChangeListener { _, isChecked ->
            OneSignal.sendTag(enableBrushTeethKey, isChecked.toString())
            Answers.getInstance().logCustom(CustomEvent("brush teeth switch " + isChecked))
            // The flag is committed before scheduling or cancelling, and refresh() runs last so
            // the countdown reflects the new enable state.
            preferences.edit().putBoolean(enableBrushTeethKey, isChecked).commit()
            if (isChecked) {
                context!!.scheduleBrushTeethAlarms()
            } else {
                (activity as MainActivity).cancelBrushTeethAlarms()
            }
            refresh()
        }

        // Bed time defaults to enabled and brush teeth to disabled. The same defaults are used in
        // computeNextAlarm() and when the time dialogs resync the switches, so they must stay in
        // step.
        view.findViewById<Switch>(R.id.uiBedTimeSwitch)!!.isChecked = preferences.getBoolean(enableBedTimeKey, true)
        // Turning bed time off calls cancelAlarms() on the activity, while turning it on schedules
        // only bed time alarms.
        view.findViewById<Switch>(R.id.uiBedTimeSwitch).setOnCheckedChangeListener { _, isChecked ->
            OneSignal.sendTag(enableBedTimeKey, isChecked.toString())
            Answers.getInstance().logCustom(CustomEvent("bed time switch " + isChecked))
            preferences.edit().putBoolean(enableBedTimeKey, isChecked).commit()
            if (isChecked) {
                context!!.scheduleBedTimeAlarms()
            } else {
                (activity as MainActivity).cancelAlarms()
            }
            refresh()
        }
        //endregion

        //region setup text views
        updateBrushTeethText()
        updateBedTimeText()
        //endregion

        //region setup day views
        val uiViews = arrayOf<AutoResizeTextView>(
                view.findViewById<AutoResizeTextView>(R.id.uiSun)!!,
                view.findViewById<AutoResizeTextView>(R.id.uiMon)!!,
                view.findViewById<AutoResizeTextView>(R.id.uiTue)!!,
                view.findViewById<AutoResizeTextView>(R.id.uiWed)!!,
                view.findViewById<AutoResizeTextView>(R.id.uiThu)!!,
                view.findViewById<AutoResizeTextView>(R.id.uiFri)!!,
                view.findViewById<AutoResizeTextView>(R.id.uiSat)!!)

        // uiViews is ordered Sunday to Saturday, so weekDayNames and defaultCheckedDays are
        // indexed in that same order here and in computeNextAlarm().
        for ((index, dayName) in weekDayNames.withIndex()) {
            if (preferences.getBoolean(dayName + "_IS_CHECKED", defaultCheckedDays[index])) {
                uiViews[index].setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.text_checked_circle_background))
            } else {
                uiViews[index].setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.text_unchecked_circle_background))
            }

            // Every listener shares the same uiViews array and picks its own day by index.
            uiViews[index].setOnClickListener(DayToggleListener(dayName, index, index, this@MainFragment, preferences, uiViews))
        }
        //endregion

        view.findViewById<AutoResizeTextView>(R.id.uiTurnOffBrushTeethAlarm).setOnClickListener {
            // Asks the ringtone service to stop the brush teeth alarm; isBrushTeethKey true tells
            // it which alarm the stop is for.
            Answers.getInstance().logCustom(CustomEvent("turn off brush teeth alarm main"))
            val ringtoneIntent = Intent(context, RingtonePlayingService::class.java)
            ringtoneIntent.putExtra(isBrushTeethKey, true)
            ringtoneIntent.putExtra(isStopKey, true)
            context?.startService(ringtoneIntent)
        }
        view.findViewById<AutoResizeTextView>(R.id.uiTurnOffBedTimeAlarm).setOnClickListener {
            // Stops the bed time ringtone, then, if the brightness option is on, lowers screen
            // brightness before counting the turn-off.
            Answers.getInstance().logCustom(CustomEvent("turn off bed time alarm main"))
            val ringtoneIntent = Intent(context, RingtonePlayingService::class.java)
            ringtoneIntent.putExtra(isBrushTeethKey, false)
            ringtoneIntent.putExtra(isStopKey, true)
            context?.startService(ringtoneIntent)

            // dim the screen only where the app may write system settings
            if (preferences.getBoolean(bedTimeBrightnessKey, false)) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    // From Android M onward, writing system settings needs the separately granted
                    // permission that canWrite() checks. Without it the turn-off is still counted,
                    // and the handler returns before putInt is tried.
                    if (!Settings.System.canWrite(context!!)) {
                        preferences.edit().putInt(turnOffBedTimeAlarmKey, preferences.getInt(turnOffBedTimeAlarmKey, 0) + 1).apply()
                        return@setOnClickListener
                    }
                }
                // SCREEN_BRIGHTNESS runs from 0 to 255, so 30 is a low setting.
                Settings.System.putInt(context!!.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 30)
            }
            // Counts bed time alarms turned off from this screen; apply() writes asynchronously,
            // which is enough for a counter nothing here reads back at once.
            preferences.edit().putInt(turnOffBedTimeAlarmKey, preferences.getInt(turnOffBedTimeAlarmKey, 0) + 1).apply()
        }

        view.findViewById<AutoResizeTextView>(R.id.uiSnoozeBedTimeAlarm).setOnClickListener {
            // Stops the bed time ringtone with the snooze flag and then schedules the snooze alarm
            // through the context.
            Answers.getInstance().logCustom(CustomEvent("snooze brush teeth alarm main"))
            val ringtoneIntent = Intent(context, RingtonePlayingService::class.java)
            ringtoneIntent.putExtra(isBrushTeethKey, false)
            ringtoneIntent.putExtra(isSnoozeKey, true)
            context?.startService(ringtoneIntent)
            context!!.scheduleSnoozeAlarm()
        }

        view.findViewById<AutoResizeTextView>(R.id.uiTurnOffSnoozeBedTimeAlarm).setOnClickListener {
            // Stops the ringing alarm and cancels the pending snooze alarm, so snooze mode ends
            // without a later ring.
            Answers.getInstance().logCustom(CustomEvent("turn off snooze main"))
            val ringtoneIntent = Intent(context, RingtonePlayingService::class.java)
            ringtoneIntent.putExtra(isBrushTeethKey, false)
            ringtoneIntent.putExtra(isStopKey, true)
            context?.startService(ringtoneIntent)
            context!!.cancelNightOwlAlarm()
        }
    }

    fun refresh() {
        // computeNextAlarm() must run first, because updateCountDown() only reads the fields it
        // sets.
        computeNextAlarm()
        updateCountDown()
    }

    fun updateCountDown() {
        if (nextAlarmMillis == Long.MAX_VALUE) {
            view!!.findViewById<AutoResizeTextView>(R.id.uiCountDown).text = ""
        } else if (nextAlarmMillis > System.currentTimeMillis()) {
            // Seconds are dropped and each unit is taken modulo the next. For example, 93,930,000
            // ms gives 1 day, 26 % 24 = 2 hours and 1565 % 60 = 5 minutes, producing 1 day, 2
            // hours and 5 minutes.
            val countDownMillis = nextAlarmMillis - System.currentTimeMillis()
            val countDownDays = countDownMillis / DateUtils.DAY_IN_MILLIS
            val countDownHours = (countDownMillis / DateUtils.HOUR_IN_MILLIS) % 24
            val countDownMinutes = (countDownMillis / DateUtils.MINUTE_IN_MILLIS) % 60
            var countDownText = ""
            if (countDownDays > 0) {
                countDownText += countDownDays.toString() + getString(R.string.day)
            }
            if (countDownHours > 0) {
                countDownText += countDownHours.toString() + getString(R.string.hour)
            }
            if (countDownMinutes > 0) {
                countDownText += countDownMinutes.toString() + getString(R.string.minute)
            }
            // Zero parts are left out, so exactly 2 hours shows only hours; under one minute every
            // part is zero, and "0" minutes is shown instead of empty text.
            if (countDownText.isBlank()) {
                countDownText += "0" + getString(R.string.minute)
            }
            if (nextIsBrushTeeth) {
                view!!.findViewById<AutoResizeTextView>(R.id.uiCountDown).text = context!!.getString(R.string.main_brush_teeth_count_down_text, countDownText)
            } else {
                view!!.findViewById<AutoResizeTextView>(R.id.uiCountDown).text = context!!.getString(R.string.main_bed_time_count_down_text, countDownText)
            }
        } else {
            // Reached when the stored time has already passed or is still the initial MIN_VALUE.
            view!!.findViewById<AutoResizeTextView>(R.id.uiCountDown).text = ""
        }
    }

    /**
     * For every checked day and every enabled alarm kind, moves a reused calendar to that weekday
     * and takes its time. A time already past is pushed one week later, and the smallest time
     * still in the future is kept. Bed time is checked before brush teeth, and the comparison is
     * strict, so on an exact tie the kind found first stays in nextIsBrushTeeth.
     */
    fun computeNextAlarm() {
        nextAlarmMillis = Long.MAX_VALUE
        val preferences = context!!.getPreferences()
        val bedTimeCal = context!!.getBedTimeCalendar()
        val brushTeethCal = context!!.getBrushTeethCalendar()
        for ((index, dayOfTheWeek) in weekDayNames.withIndex()) {
            if (preferences.getBoolean(dayOfTheWeek + "_IS_CHECKED", defaultCheckedDays[index])) {
                // BedTime
                if (preferences.getBoolean(enableBedTimeKey, true)) {
                    // times before 6 o'clock use the early morning day table
                    if (bedTimeCal.get(Calendar.HOUR_OF_DAY) < 6) {
                        // Times before 6:00 take their weekday from earlyMorningWeekDays instead
                        // of weekDays; which table is used depends only on the stored hour.
                        bedTimeCal.set(Calendar.DAY_OF_WEEK, earlyMorningWeekDays[index])
                        var t = bedTimeCal.timeInMillis
                        // For example, if now is Wednesday 23:00 and the calendar lands on
                        // Wednesday 22:00, t is one hour past and becomes the following Wednesday
                        // 22:00.
                        if (t < System.currentTimeMillis()) {
                            t += android.app.AlarmManager.INTERVAL_DAY * 7
                        }
                        // Both comparisons are strict: a time exactly equal to now is skipped, and
                        // an equal later candidate does not replace the current one.
                        if ((t > System.currentTimeMillis()) && (t < nextAlarmMillis)) {
                            nextAlarmMillis = t
                            nextIsBrushTeeth = false
                        }
                    } else {
                        bedTimeCal.set(Calendar.DAY_OF_WEEK, weekDays[index])
                        var t = bedTimeCal.timeInMillis
                        if (t < System.currentTimeMillis()) {
                            t += android.app.AlarmManager.INTERVAL_DAY * 7
                        }
                        if ((t > System.currentTimeMillis()) && (t < nextAlarmMillis)) {
                            nextAlarmMillis = t
                            nextIsBrushTeeth = false
                        }
                    }
                }

                // BrushTeeth
                if (preferences.getBoolean(enableBrushTeethKey, false)) {
                    // Same weekday placement and one-week roll-forward as bed time, using the
                    // brush teeth calendar.
                    if (brushTeethCal.get(Calendar.HOUR_OF_DAY) < 6) {
                        brushTeethCal.set(Calendar.DAY_OF_WEEK, earlyMorningWeekDays[index])
                        var t = brushTeethCal.timeInMillis
                        if (t < System.currentTimeMillis()) {
                            t += android.app.AlarmManager.INTERVAL_DAY * 7
                        }
                        if ((t > System.currentTimeMillis()) && (t < nextAlarmMillis)) {
                            nextAlarmMillis = t
                            nextIsBrushTeeth = true
                        }
                    } else {
                        brushTeethCal.set(Calendar.DAY_OF_WEEK, weekDays[index])
                        var t = brushTeethCal.timeInMillis
                        if (t < System.currentTimeMillis()) {
                            t += android.app.AlarmManager.INTERVAL_DAY * 7
                        }
                        if ((t > System.currentTimeMillis()) && (t < nextAlarmMillis)) {
                            nextAlarmMillis = t
                            nextIsBrushTeeth = true
                        }
                    }
                }
            }
        }
    }

    /**
     * Renders the brush teeth sentence with the time underlined and tappable; tapping opens a time
     * picker that stores the new time and turns the alarm on. "K:mm a" counts hours 0 to 11, so
     * 12:30 PM shows as 0:30 PM.
     */
    fun updateBrushTeethText() {
        val sdf = if (DateFormat.is24HourFormat(context!!)) {
            SimpleDateFormat("H:mm")
        } else {
            SimpleDateFormat("K:mm a")
        }
        val calBrushTeeth = context!!.getBrushTeethCalendar()
        // The span is placed by finding the formatted time inside this string, so the resource
        // text must contain it; the first match is used if it appears more than once.
        val string = SpannableString(context!!.getString(R.string.main_brush_teeth_text, sdf.format(calBrushTeeth.time)))
        val clickableSpan = object : ClickableSpan() {

            override fun onClick(widget: View) {
                // Opens at the stored time, or 1:05 when none is stored. Picking a time enables
                // brush teeth, commits, reschedules, redraws the text and resyncs both switches.
                // If the switch was off, turning it on here also fires its listener, which
                // schedules again and refreshes.
                val timePickerDialog = TimePickerDialog(context!!, TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                    context!!.getPreferences()
                            .edit()
                            .putBoolean(enableBrushTeethKey, true)
                            .putInt(brushTeethHourKey, hourOfDay)
                            .putInt(brushTeethMinuteKey, minute)
                            .commit()
                    context!!.scheduleBrushTeethAlarms()
                    updateBrushTeethText()
                    view!!.findViewById<Switch>(R.id.uiBrushTeethSwitch)!!.isChecked = context!!.getPreferences().getBoolean(enableBrushTeethKey, false)
                    view!!.findViewById<Switch>(R.id.uiBedTimeSwitch)!!.isChecked = context!!.getPreferences().getBoolean(enableBedTimeKey, true)
                    refresh()
                },
                        context!!.getPreferences().getInt(brushTeethHourKey, 1),
                        context!!.getPreferences().getInt(brushTeethMinuteKey, 5),
                        DateFormat.is24HourFormat(context!!)
                )
                timePickerDialog.setTitle(context!!.getString(R.string.dialog_brush_teeth_title))
                timePickerDialog.show()
            }
        }

        // Both spans cover exactly the first occurrence of the formatted time, so only that part
        // is underlined and tappable.
        string.setSpan(clickableSpan, string.indexOf(sdf.format(calBrushTeeth.time)), string.indexOf(sdf.format(calBrushTeeth.time)) + sdf.format(calBrushTeeth.time).length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val underlineSpan = UnderlineSpan()
        string.setSpan(underlineSpan, string.indexOf(sdf.format(calBrushTeeth.time)), string.indexOf(sdf.format(calBrushTeeth.time)) + sdf.format(calBrushTeeth.time).length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        view!!.findViewById<AutoResizeTextView>(R.id.uiBrushTeethTextView)!!.text = string
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
        view!!.findViewById<AutoResizeTextView>(R.id.uiBrushTeethTextView)!!.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Same as updateBrushTeethText() for bed time; the picker defaults to 1:15 and picking a time
     * enables bed time.
     */
    fun updateBedTimeText() {
        val sdf = if (DateFormat.is24HourFormat(context!!)) {
            SimpleDateFormat("H:mm")
        } else {
            SimpleDateFormat("K:mm a")
        }
        val calBedTime = context!!.getBedTimeCalendar()
        val string = SpannableString(context!!.getString(R.string.main_bed_time_text, sdf.format(calBedTime.time)))
        val clickableSpan = object : ClickableSpan() {

            override fun onClick(widget: View) {
                val timePickerDialog = TimePickerDialog(context!!, TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                    context!!.getPreferences()
                            .edit()
                            .putBoolean(enableBedTimeKey, true)
                            .putInt(bedTimeHourKey, hourOfDay)
                            .putInt(bedTimeMinuteKey, minute)
                            .commit()
                    context!!.scheduleBedTimeAlarms()
                    updateBedTimeText()
                    view!!.findViewById<Switch>(R.id.uiBrushTeethSwitch)!!.isChecked = context!!.getPreferences().getBoolean(enableBrushTeethKey, false)
                    view!!.findViewById<Switch>(R.id.uiBedTimeSwitch)!!.isChecked = context!!.getPreferences().getBoolean(enableBedTimeKey, true)
                    refresh()
                },
                        context!!.getPreferences().getInt(bedTimeHourKey, 1),
                        context!!.getPreferences().getInt(bedTimeMinuteKey, 15),
                        DateFormat.is24HourFormat(context!!)
                )
                timePickerDialog.setTitle(context!!.getString(R.string.dialog_bed_time_title))
                timePickerDialog.show()
            }
        }

        string.setSpan(clickableSpan, string.indexOf(sdf.format(calBedTime.time)), string.indexOf(sdf.format(calBedTime.time)) + sdf.format(calBedTime.time).length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val underlineSpan = UnderlineSpan()
        string.setSpan(underlineSpan, string.indexOf(sdf.format(calBedTime.time)), string.indexOf(sdf.format(calBedTime.time)) + sdf.format(calBedTime.time).length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        view!!.findViewById<AutoResizeTextView>(R.id.uiBedTimeTextView)!!.text = string
        view!!.findViewById<AutoResizeTextView>(R.id.uiBedTimeTextView)!!.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes at once so the countdown is current on return, then relies on the minute tick
        // for later updates.
        refresh()
        // ACTION_TIME_TICK is only delivered to receivers registered at runtime, once a minute, so
        // the countdown updates while the fragment is resumed.
        context!!.registerReceiver(timeTickReceiver, IntentFilter(Intent.ACTION_TIME_TICK))
    }

    override fun onPause() {
        // Must pair with the registration in onResume(); unregistering a receiver that is not registered
        // throws.
        context!!.unregisterReceiver(timeTickReceiver)
        super.onPause()
    }

    /**
     * The property is initialized when the fragment is constructed, so it is ready before the
     * first onResume() even though it is declared below it.
     */
    private val timeTickReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                // compareTo == 0 means the action strings are equal; a null action gives null,
                // which is not equal to 0, so the broadcast is ignored.
                if (intent.action?.compareTo(Intent.ACTION_TIME_TICK) == 0) {
                    refresh()
                }
            }
        }
    }
}
