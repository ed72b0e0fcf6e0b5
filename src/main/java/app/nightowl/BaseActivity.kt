package app.nightowl

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager

open class BaseActivity : androidx.appcompat.app.AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On Android 4.4, translucent the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val decorView = window.decorView
            // Content is laid out under the status bar. Views must handle the top inset
            // themselves.
            val systemUiFlags = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
            decorView.systemUiVisibility = systemUiFlags
        }
        // From Lollipop on, clear the translucent flag and make the status bar color transparent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * To cancel all the bed time alarms
     */
    fun cancelAlarms() {
        // The intent has no extras, and it must match the one used when scheduling, or cancel()
        // finds no alarm. Each request code in bedTimeRequestCodes gets its own PendingIntent.
        val intent = Intent(this, AlarmReceiver::class.java)
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        bedTimeRequestCodes.forEach {
            alarmManager.cancel(PendingIntent.getBroadcast(this, it, intent, PendingIntent.FLAG_UPDATE_CURRENT))
        }
    }

    /**
     * To cancel all the brush teeth alarms
     */
    fun cancelBrushTeethAlarms() {
        val intent = Intent(this, AlarmReceiver::class.java)
        // The "isBrushTeeth" extra does not count in the intent match. Brush teeth alarms are kept
        // apart from bed time alarms only by using different request codes.
        intent.putExtra("isBrushTeeth", true)
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        brushTeethRequestCodes.forEach {
            alarmManager.cancel(PendingIntent.getBroadcast(this, it, intent, PendingIntent.FLAG_UPDATE_CURRENT))
        }
    }

    /**
     * Sets or clears the given window flag bits
     */
    fun setWindowFlag(activity: Activity, bits: Int, on: Boolean) {
        val win = activity.window
        val winParams = win.attributes
        if (on) {
            winParams.flags = winParams.flags or bits
        } else {
            // Clears just the given bits and leaves the other window flags as they are.
            winParams.flags = winParams.flags and bits.inv()
        }
        win.attributes = winParams
    }

    /**
     * Back pressed moves the task to the back instead of finishing the activity
     */
    override fun onBackPressed() {
        // The activity stays alive in the background, so it is not destroyed on back.
        moveTaskToBack(true)
    }
}
