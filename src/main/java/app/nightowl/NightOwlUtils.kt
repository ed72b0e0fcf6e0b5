/*
 * Keeps the preference keys, weekday tables and request codes for the app's reminders, and
 * schedules the reminders with AlarmManager. Each of the two weekly schedulers runs on a new
 * thread. It reads the bed-time or brush-teeth hour and minute from the private preferences,
 * cancels all seven per-weekday PendingIntents, then sets one AlarmReceiver broadcast for each
 * checked weekday. The weekDayNames, defaultCheckedDays, weekDays, earlyMorningWeekDays and
 * request-code arrays are parallel, Sunday first, and are indexed together. Snooze and cancel
 * share one private request code, so cancelNightOwlAlarm removes whatever scheduleSnoozeAlarm set.
 */
package app.nightowl

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.text.format.DateUtils
import android.util.Log
import java.util.Calendar

/**
 * Preference keys whose values are stored in the file returned by getPreferences.
 */
const val nowSleepHourKey = "NOW_SLEEP_HOUR"
const val nowSleepMinuteKey = "NOW_SLEEP_MINUTE"

const val bedTimeHourKey = "BED_TIME_HOUR"
const val bedTimeMinuteKey = "BED_TIME_MINUTE"
/**
 * scheduleBedTimeAlarms treats this as true when unset.
 */
const val enableBedTimeKey = "ENABLE_BED_TIME"

const val brushTeethHourKey = "BRUSH_TEETH_HOUR"
const val brushTeethMinuteKey = "BRUSH_TEETH_MINUTE"
/**
 * scheduleBrushTeethAlarms treats this as false when unset, so the brush-teeth reminder is off
 * until turned on.
 */
const val enableBrushTeethKey = "ENABLE_BRUSH_TEETH"

const val firstDayTimestampKey = "FIRST_DAY_TIMESTAMP"

const val isBrushTeethKey = "IS_BRUSH_TEETH"

const val isStopKey = "IS_STOP"

const val isSnoozeKey = "IS_SNOOZE"

const val nightOwlKey = "NIGHT_OWL"

const val nightOwlChannelKey = "NIGHT_OWL_CHANNEL"

const val brushTeethSoundKey = "BRUSH_TEETH_SOUND"

const val brushTeethVibrateKey = "BRUSH_TEETH_VIBRATE"

const val bedTimeSoundKey = "BED_TIME_SOUND"

const val bedTimeVibrateKey = "BED_TIME_VIBRATE"

const val bedTimeBrightnessKey = "BED_TIME_BRIGHTNESS"

const val turnOffBedTimeAlarmKey = "TURN_OFF_BED_TIME_ALARM"

/**
 * Used by both scheduleSnoozeAlarm and cancelNightOwlAlarm with the same extra-free AlarmReceiver
 * intent, so the two build matching PendingIntents.
 */
private const val nightOwlRequestCode = 8301

const val stopRequestCode = 2834

const val snoozeRequestCode = 3994

const val dismissRequestCode = 2911

const val wakeRequestCode = 9348


/**
 * Prefixes for the per-day preference keys, e.g. index 1 gives "MON_IS_CHECKED"; the
 * Sunday-to-Saturday order is the index order for every array below.
 */
val weekDayNames = arrayOf("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT")

/**
 * Used when a day's key is unset: Sunday through Thursday are on, Friday and Saturday are off.
 */
val defaultCheckedDays = arrayOf(true, true, true, true, true, false, false)

val weekDays = arrayOf(Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY
        , Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY)

/**
 * The same days shifted forward by one. When the time is before 06:00 the alarm for a checked
 * evening fires the next morning, so index 0 (SUN) maps to Calendar.MONDAY and index 6 (SAT) maps
 * to Calendar.SUNDAY.
 */
val earlyMorningWeekDays = arrayOf(Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY
        , Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY)

/**
 * One code per weekday in weekDayNames order, so each day's PendingIntent is separate and can be
 * replaced or cancelled on its own.
 */
val bedTimeRequestCodes = arrayOf(1111, 2222, 3333, 4444, 5555, 6666, 7777)

/**
 * Kept distinct from bedTimeRequestCodes because PendingIntent matching ignores extras, so the
 * isBrushTeethKey extra alone would not keep the two sets apart.
 */
val brushTeethRequestCodes = arrayOf(1234, 2345, 3456, 4567, 5678, 6789, 7890)

fun Context.getPreferences(): SharedPreferences
        = this.getSharedPreferences("defaultSharedPreferences", Context.MODE_PRIVATE)

/**
 * Returns today's date at the stored bed time, defaulting to 01:15, with seconds and milliseconds
 * cleared. The date stays as today, and callers move it with DAY_OF_WEEK.
 */
fun Context.getBedTimeCalendar(): Calendar {
    val calendar = Calendar.getInstance()
    calendar[Calendar.SECOND] = 0
    calendar[Calendar.MILLISECOND] = 0
    calendar[Calendar.HOUR_OF_DAY] = this.getPreferences().getInt(bedTimeHourKey, 1)
    calendar[Calendar.MINUTE] = this.getPreferences().getInt(bedTimeMinuteKey, 15)
    return calendar
}

/**
 * Brush-teeth counterpart of getBedTimeCalendar, defaulting to 01:05. These defaults match the
 * ones in the schedulers' clash check, so an unset pair compares with the same values it will be
 * scheduled at.
 */
fun Context.getBrushTeethCalendar(): Calendar {
    val calendar = Calendar.getInstance()
    calendar[Calendar.SECOND] = 0
    calendar[Calendar.MILLISECOND] = 0
    calendar[Calendar.HOUR_OF_DAY] = this.getPreferences().getInt(brushTeethHourKey, 1)
    calendar[Calendar.MINUTE] = this.getPreferences().getInt(brushTeethMinuteKey, 5)
    return calendar
}

/**
 * Work runs on a new thread, so this returns before any alarm is set, and the commit below blocks
 * only that thread.
 */
fun Context.scheduleBedTimeAlarms() {
    Thread {
        val preferences = this.getPreferences()
        // If both reminders are set to the same minute, the brush-teeth reminder is switched off
        // so only one alarm fires then. With the defaults (01:15 and 01:05) the check does not
        // match.
        if (preferences.getInt(bedTimeHourKey, 1) == preferences.getInt(brushTeethHourKey, 1)
                && preferences.getInt(bedTimeMinuteKey, 15) == preferences.getInt(brushTeethMinuteKey, 5)) {
            preferences.edit().putBoolean(enableBrushTeethKey, false).commit()
        }
        if (preferences.getBoolean(enableBedTimeKey, true)) {
            val intent = Intent(this, AlarmReceiver::class.java)
            val alarmManager = this.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // All seven days are cancelled first, so a day unchecked since the last run loses its
            // alarm. Cancelling matches only because the intent and request code equal the ones
            // used when scheduling.
            for (requestCode in bedTimeRequestCodes) {
                alarmManager.cancel(PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT))
            }
            // One calendar is reused for every day. Each pass changes only DAY_OF_WEEK, so the
            // loaded hour and minute carry through all seven.
            val calendar = this.getBedTimeCalendar()
            var index = 0
            for (weekDayName in weekDayNames) {
                // For example "FRI_IS_CHECKED", which falls back to false for Friday.
                val isChecked = preferences.getBoolean("${weekDayName}_IS_CHECKED", defaultCheckedDays[index])
                if (isChecked) {
                    // A time from 06:00 onward is scheduled on the checked day itself. An earlier
                    // time counts as the night after that day and takes the else branch.
                    if (calendar[Calendar.HOUR_OF_DAY] >= 6) {
                        // Setting DAY_OF_WEEK moves the date within the calendar's current week,
                        // so the result can lie in the past.
                        calendar.set(Calendar.DAY_OF_WEEK, weekDays[index])
                        val pendingIntent = PendingIntent.getBroadcast(this, bedTimeRequestCodes[index], intent, PendingIntent.FLAG_UPDATE_CURRENT)
                        // A slot that has already passed this week is pushed forward by one week
                        // (DateUtils.WEEK_IN_MILLIS). On KitKat and later setExact fires
                        // only once, so the alarms must be rescheduled after they fire to repeat.
                        if (calendar.timeInMillis < System.currentTimeMillis()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.timeInMillis + DateUtils.WEEK_IN_MILLIS, pendingIntent)
                            } else {
                                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis + DateUtils.WEEK_IN_MILLIS
                                        ,DateUtils.WEEK_IN_MILLIS, pendingIntent)
                            }
                            Log.e("ananan", "missis add")
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
                            } else {
                                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis
                                        ,DateUtils.WEEK_IN_MILLIS, pendingIntent)
                            }
                        }
                        Log.e("ananan", "missis = ${calendar.timeInMillis}")
                    } else {
                        // Early-morning case: with Sunday checked and bed time 01:15, the alarm is
                        // set for Monday at 01:15.
                        calendar.set(Calendar.DAY_OF_WEEK, earlyMorningWeekDays[index])
                        val pendingIntent = PendingIntent.getBroadcast(this, bedTimeRequestCodes[index], intent, PendingIntent.FLAG_UPDATE_CURRENT)
                        // Same past-slot rule as above: if this week's Monday 01:15 is already
                        // over, the alarm goes one week later.
                        if (calendar.timeInMillis < System.currentTimeMillis()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.timeInMillis + DateUtils.WEEK_IN_MILLIS, pendingIntent)
                            } else {
                                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis + DateUtils.WEEK_IN_MILLIS
                                        ,DateUtils.WEEK_IN_MILLIS, pendingIntent)
                            }
                            Log.e("ananan", "missis add")
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
                            } else {
                                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis
                                        ,DateUtils.WEEK_IN_MILLIS, pendingIntent)
                            }
                        }
                        Log.e("ananan", "missis = ${calendar.timeInMillis}")
                    }
                }
                index++
            }
        }
    }.start()
}

/**
 * Brush-teeth twin of scheduleBedTimeAlarms, using the same thread, clash check, per-day loop and
 * one-week push. It differs only in its enable default, calendar, request codes and the
 * isBrushTeethKey extra.
 */
fun Context.scheduleBrushTeethAlarms() {
    Thread {
        val preferences = this.getPreferences()
        if (preferences.getInt(bedTimeHourKey, 1) == preferences.getInt(brushTeethHourKey, 1)
                && preferences.getInt(bedTimeMinuteKey, 15) == preferences.getInt(brushTeethMinuteKey, 5)) {
            // Runs before the enable check, so when the times clash this call schedules no
            // brush-teeth alarm.
            preferences.edit().putBoolean(enableBrushTeethKey, false).commit()
        }
        if (preferences.getBoolean(enableBrushTeethKey, false)) {
            val intent = Intent(this, AlarmReceiver::class.java)
            // Marks the broadcast as the brush-teeth one. It plays no part in PendingIntent
            // matching, which relies on the separate request codes.
            intent.putExtra(isBrushTeethKey, true)
            val alarmManager = this.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            for (requestCode in brushTeethRequestCodes) {
                alarmManager.cancel(PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT))
            }
            val calendar = this.getBrushTeethCalendar()
            var index = 0
            for (weekDayName in weekDayNames) {
                val isChecked = preferences.getBoolean("${weekDayName}_IS_CHECKED", defaultCheckedDays[index])
                if (isChecked) {
                    // Same 06:00 split as for bed time: earlier times move to the following
                    // weekday through earlyMorningWeekDays.
                    if (calendar[Calendar.HOUR_OF_DAY] >= 6) {
                        calendar.set(Calendar.DAY_OF_WEEK, weekDays[index])
                        val pendingIntent = PendingIntent.getBroadcast(this, brushTeethRequestCodes[index], intent, PendingIntent.FLAG_UPDATE_CURRENT)
                        if (calendar.timeInMillis < System.currentTimeMillis()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.timeInMillis + DateUtils.WEEK_IN_MILLIS, pendingIntent)
                            } else {
                                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis + DateUtils.WEEK_IN_MILLIS
                                        ,DateUtils.WEEK_IN_MILLIS, pendingIntent)
                            }
                            Log.e("ananan", "missis add")
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
                            } else {
                                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis
                                        ,DateUtils.WEEK_IN_MILLIS, pendingIntent)
                            }
                        }
                        Log.e("ananan", "missis = ${calendar.timeInMillis}")
                    } else {
                        calendar.set(Calendar.DAY_OF_WEEK, earlyMorningWeekDays[index])
                        val pendingIntent = PendingIntent.getBroadcast(this, brushTeethRequestCodes[index], intent, PendingIntent.FLAG_UPDATE_CURRENT)
                        if (calendar.timeInMillis < System.currentTimeMillis()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.timeInMillis + DateUtils.WEEK_IN_MILLIS, pendingIntent)
                            } else {
                                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis + DateUtils.WEEK_IN_MILLIS
                                        ,DateUtils.WEEK_IN_MILLIS, pendingIntent)
                            }
                            Log.e("ananan", "missis add")
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
                            } else {
                                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis
                                        ,DateUtils.WEEK_IN_MILLIS, pendingIntent)
                            }
                        }
                        Log.e("ananan", "missis = ${calendar.timeInMillis}")
                    }
                }
                index++
            }
        }
    }.start()
}

/**
 * Sets a single AlarmReceiver broadcast 5 minutes (5 * 60 * 1000 = 300000 ms) from now. The same
 * request code and intent are cancelled first, so a repeated snooze replaces the earlier one.
 * Unlike the weekly schedulers, this runs on the caller's thread.
 */
fun Context.scheduleSnoozeAlarm() {
    val intent = Intent(this, AlarmReceiver::class.java)
    val alarmManager = this.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val pendingIntent = PendingIntent.getBroadcast(this, nightOwlRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    alarmManager.cancel(pendingIntent)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5 * 60 * 1000, pendingIntent)
    } else {
        // Before KitKat, set already delivers at the requested time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5 * 60 * 1000, pendingIntent)
    }
}

/**
 * Cancels the snooze alarm by rebuilding the same intent and request code. The weekly alarms use
 * other request codes and are left in place.
 */
fun Context.cancelNightOwlAlarm() {
    val intent = Intent(this, AlarmReceiver::class.java)
    val alarmManager = this.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    alarmManager.cancel(PendingIntent.getBroadcast(this, nightOwlRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT))
}
