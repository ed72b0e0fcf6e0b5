/*
 * Shows the reminder settings screen and keeps each switch in step with a boolean in the app's
 * private preferences. onViewCreated first loads every switch from its key, then wires each row so
 * a tap flips the stored value and the switch together and logs the new value as an analytics
 * event. The brightness row only toggles once the app may write system settings; otherwise it asks
 * the user and opens the system page for that permission. The rate and share rows start outside
 * activities using the app's package name.
 */
package app.nightowl

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.fragment.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import kotlinx.android.synthetic.main.fragment_setting.*

class SettingsFragment: Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_setting, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The click handlers below capture preferences and read the current stored value on every
        // tap rather than a copy taken here.
        val preferences = this.context!!.getPreferences()
        val brushTeethSoundSwitch = this.uiBrushTeethSoundSwitch
        brushTeethSoundSwitch.isChecked = preferences.getBoolean(brushTeethSoundKey, true)
        val brushTeethVibrateSwitch = this.uiBrushTeethVibrateSwitch
        brushTeethVibrateSwitch.isChecked = preferences.getBoolean(brushTeethVibrateKey, true)
        val bedTimeSoundSwitch = this.uiBedTimeSoundSwitch
        bedTimeSoundSwitch.isChecked = preferences.getBoolean(bedTimeSoundKey, true)
        val bedTimeVibrateSwitch = this.uiBedTimeVibrateSwitch
        bedTimeVibrateSwitch.isChecked = preferences.getBoolean(bedTimeVibrateKey, true)
        val bedTimeBrightnessSwitch = this.uiBedTimeBrightnessSwitch
        // Shows on only when the preference is set and, from Android M on, the write-settings
        // permission is still granted. A revoked permission shows the switch off without changing
        // the stored value.
        bedTimeBrightnessSwitch.isChecked = if (preferences.getBoolean(bedTimeBrightnessKey, false)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                true
            } else {
                Settings.System.canWrite(this.context!!)
            }
        } else {
            false
        }
        val brushTeethSoundRelativeLayout = this.uiBrushTeethSoundRelativeLayout
        // Every toggle row reads the stored value and negates it, then gives the new state to the
        // log, the switch and the preference alike. For example, a stored true (the default)
        // becomes false in all three.
        brushTeethSoundRelativeLayout.setOnClickListener {
            Answers.getInstance().logCustom(CustomEvent("brush teeth sound ${!preferences.getBoolean(brushTeethSoundKey, true)}"))
            brushTeethSoundSwitch.isChecked = !preferences.getBoolean(brushTeethSoundKey, true)
            preferences.edit().putBoolean(brushTeethSoundKey, !preferences.getBoolean(brushTeethSoundKey, true)).apply()
        }
        val brushTeethVibrateRelativeLayout = this.uiBrushTeethVibrateRelativeLayout
        brushTeethVibrateRelativeLayout.setOnClickListener {
            Answers.getInstance().logCustom(CustomEvent("brush teeth vibrate ${!preferences.getBoolean(brushTeethVibrateKey, true)}"))
            brushTeethVibrateSwitch.isChecked = !preferences.getBoolean(brushTeethVibrateKey, true)
            preferences.edit().putBoolean(brushTeethVibrateKey, !preferences.getBoolean(brushTeethVibrateKey, true)).apply()
        }
        val bedTimeSoundRelativeLayout = this.uiBedTimeSoundRelativeLayout
        bedTimeSoundRelativeLayout.setOnClickListener {
            Answers.getInstance().logCustom(CustomEvent("bed time sound ${!preferences.getBoolean(bedTimeSoundKey, true)}"))
            bedTimeSoundSwitch.isChecked = !preferences.getBoolean(bedTimeSoundKey, true)
            preferences.edit().putBoolean(bedTimeSoundKey, !preferences.getBoolean(bedTimeSoundKey, true)).apply()
        }
        val bedTimeVibrateRelativeLayout = this.uiBedTimeVibrateRelativeLayout
        bedTimeVibrateRelativeLayout.setOnClickListener {
            Answers.getInstance().logCustom(CustomEvent("bed time vibrate ${!preferences.getBoolean(bedTimeVibrateKey, true)}"))
            bedTimeVibrateSwitch.isChecked = !preferences.getBoolean(bedTimeVibrateKey, true)
            preferences.edit().putBoolean(bedTimeVibrateKey, !preferences.getBoolean(bedTimeVibrateKey, true)).apply()
        }
        val bedTimeBrightnessRelativeLayout = this.uiBedTimeBrightnessRelativeLayout
        bedTimeBrightnessRelativeLayout.setOnClickListener {
            // From Android M, toggling needs Settings.System.canWrite. Without it, the tap only
            // shows the dialog and the preference stays unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this.context!!)) {
                Answers.getInstance().logCustom(CustomEvent("bed time brightness permission dialog"))
                AlertDialog.Builder(this.context!!).setMessage(R.string.dialog_brightness_permission)
                        .setPositiveButton(R.string.ok, DialogInterface.OnClickListener { _, _ ->
                            try {
                                val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                                // The package URI opens the write-settings page for this app. If
                                // starting it throws, the catch shows the oops dialog instead.
                                intent.data = Uri.parse("package:" + this.context!!.packageName)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                this.startActivity(intent)
                                Answers.getInstance().logCustom(CustomEvent("bed time brightness permission dialog ok"))
                            } catch (exception: Exception) {
                                AlertDialog.Builder(this.context!!).setMessage(R.string.dialog_oops).show()
                            }
                        })
                        .setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { _, _ ->
                            Answers.getInstance().logCustom(CustomEvent("bed time brightness permission dialog cancel"))
                        })
                        .show()
            } else {
                // The permission is granted or not needed, so the value is flipped as for the
                // other rows, with false as the default.
                Answers.getInstance().logCustom(CustomEvent("bed time brightness ${!preferences.getBoolean(bedTimeBrightnessKey, false)}"))
                bedTimeBrightnessSwitch.isChecked = !preferences.getBoolean(bedTimeBrightnessKey, false)
                preferences.edit().putBoolean(bedTimeBrightnessKey, !preferences.getBoolean(bedTimeBrightnessKey, false)).apply()
            }
        }
        val rateUsRelativeLayout = this.uiRateUsRelativeLayout
        rateUsRelativeLayout.setOnClickListener {
            Answers.getInstance().logCustom(CustomEvent("rate us 5"))
            val appPackageName = this.context!!.packageName
            try {
                // Tries the store app's market URI first and falls back to the web page when no
                // activity handles it.
                this.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
            } catch (exception: ActivityNotFoundException) {
                this.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
            }
        }
        val shareRelativeLayout = this.uiShareRelativeLayout
        shareRelativeLayout.setOnClickListener {
            Answers.getInstance().logCustom(CustomEvent("share"))
            val appPackageName = this.context!!.packageName
            // Sends plain text built from the share string with the package name filled in.
            val shareIntent = Intent()
            shareIntent.setAction(Intent.ACTION_SEND)
            shareIntent.putExtra(Intent.EXTRA_TEXT, this.context!!.getString(R.string.share_text, appPackageName))
            shareIntent.setType("text/plain")
            this.startActivity(shareIntent)
        }
    }
}
