/*
 * Checks the settings page of an onboarded user, opened through Host.startMain. Each row must flip
 * its switch and its stored flag, dimming must ask for the write-settings access it lacks, and the
 * rate and share rows must send their intents.
 */
package app.nightowl

import android.app.AlertDialog
import android.app.AppOpsManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * Lazy, so the main activity opens only when a test first uses the page.
     */
    private val view by lazy {
        Host().startMain().supportFragmentManager.fragments.filterIsInstance<SettingsFragment>()[0].view!!
    }

    @Test
    fun eachRowFlipsItsSwitchAndStoredValue() {
        val rows = listOf(
                Triple(R.id.uiBrushTeethSoundRelativeLayout, R.id.uiBrushTeethSoundSwitch, brushTeethSoundKey),
                Triple(R.id.uiBrushTeethVibrateRelativeLayout, R.id.uiBrushTeethVibrateSwitch, brushTeethVibrateKey),
                Triple(R.id.uiBedTimeSoundRelativeLayout, R.id.uiBedTimeSoundSwitch, bedTimeSoundKey),
                Triple(R.id.uiBedTimeVibrateRelativeLayout, R.id.uiBedTimeVibrateSwitch, bedTimeVibrateKey),
                Triple(R.id.uiBedTimeBrightnessRelativeLayout, R.id.uiBedTimeBrightnessSwitch, bedTimeBrightnessKey))
        for ((row, switch, key) in rows) {
            val wasOn = view.findViewById<Switch>(switch).isChecked
            // Every flag starts on except screen brightness, which starts off.
            assertEquals(key != bedTimeBrightnessKey, wasOn)
            view.findViewById<View>(row).performClick()
            assertEquals(!wasOn, view.findViewById<Switch>(switch).isChecked)
            // Using the old value as the default makes a missing key fail the check, so the click
            // must actually store the flag.
            assertEquals(!wasOn, preferences.getBoolean(key, wasOn))
        }
    }

    @Test
    fun dimmingWithoutWriteAccessAsksForItAndChangesNothing() {
        val appOps = app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // MODE_ERRORED takes write-settings access away, so turning dimming on must ask for that
        // access instead.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        view.findViewById<View>(R.id.uiBedTimeBrightnessRelativeLayout).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(app.getString(R.string.dialog_brightness_permission), shadowOf(dialog).message)
        assertFalse(view.findViewById<Switch>(R.id.uiBedTimeBrightnessSwitch).isChecked)
        // Neither the switch nor the stored flag changes while access is missing.
        assertFalse(preferences.contains(bedTimeBrightnessKey))

        // The positive button opens the system page that grants write-settings access to this
        // package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val request = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.action)
        assertEquals("package:app.nightowl", request.dataString)
    }

    @Test
    fun rateUsOpensTheStorePageAndShareSendsTheShareText() {
        view.findViewById<View>(R.id.uiRateUsRelativeLayout).performClick()
        // Rate us opens the store page for the package name.
        assertEquals("market://details?id=app.nightowl", shadowOf(app).nextStartedActivity.dataString)

        view.findViewById<View>(R.id.uiShareRelativeLayout).performClick()
        val share = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // Share sends share_text filled in with the package name.
        assertEquals(app.getString(R.string.share_text, "app.nightowl"), share.getStringExtra(Intent.EXTRA_TEXT))
    }
}
