package app.nightowl

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start: Robolectric, standing in for Android, launches the app as a launcher would,
 * follows each activity that it opens, prints the screen's texts and saves it as target/start.png.
 * Run by the README's start command; the normal test run skips it (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val application = RuntimeEnvironment.getApplication()
        var intent = application.packageManager.getLaunchIntentForPackage(application.packageName)
        var activity: Activity? = null
        // Each started activity is built in turn until one starts no other; a new user goes from
        // the launcher to onboarding.
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            intent = shadowOf(activity).nextStartedActivity
        }
        // The last activity built is the screen shown.
        val decorView = activity!!.window.decorView
        println("Screen: " + activity.javaClass.simpleName)
        printTexts(decorView)
        // NATIVE graphics mode makes draw render real pixels at the size setup gave the window.
        val bitmap = Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888)
        decorView.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/start.png")
    }

    private fun printTexts(view: View) {
        // A hidden view, or one with no visible area, is skipped with all its children.
        if (!view.isShown || !view.getGlobalVisibleRect(Rect())) {
            return
        }
        if (view is TextView && view.text.isNotEmpty()) {
            println("  " + view.text)
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                printTexts(view.getChildAt(index))
            }
        }
    }
}
