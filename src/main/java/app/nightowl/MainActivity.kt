package app.nightowl

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import kotlinx.android.synthetic.main.activity_main.*

/**
 * The launcher: sends a new user to onboarding, else shows the main and settings pages and follows
 * the ringing alarm's state through RingtonePlayingService.
 */
class MainActivity : BaseActivity(), RingtonePlayingService.StateListener {

    // Starts as stopRequestCode, so a first report of that same state rebuilds nothing.
    private var alarmMode = stopRequestCode
    private var service: RingtonePlayingService? = null
    // Set from bindService's result; onDestroy unbinds only when this is true, since unbinding an
    // unregistered connection throws.
    private var bound = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder of any other type leaves service null instead of throwing.
            service = (binder as? RingtonePlayingService.LocalBinder)?.getService()
            service?.setCallback(this@MainActivity)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Onboarding's second page stores the first-day timestamp, so without it onboarding was
        // never finished.
        if (!intent.getBooleanExtra("finishOnboarding", false) && !getPreferences().contains(firstDayTimestampKey)) {
            startActivity(Intent(this, OnboardingActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        view_pager.adapter = MainPagerAdapter(supportFragmentManager)
        bound = bindService(Intent(this, RingtonePlayingService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        // Handed null before unbinding, so the service is not left with this activity as its
        // listener.
        service?.setCallback(null)
        if (bound) {
            unbindService(connection)
        }
        super.onDestroy()
    }

    /**
     * The last state the service sent: stopRequestCode, snoozeRequestCode, dismissRequestCode or
     * wakeRequestCode.
     */
    fun getAlarmMode(): Int = alarmMode

    override fun onStateChanged(state: Int) {
        // A repeated state skips the fragment rebuild below.
        if (state == alarmMode) {
            return
        }
        alarmMode = state
        // Detaching and attaching rebuilds the main page's view, whose onViewCreated shows the
        // panel for the new state.
        for (fragment in supportFragmentManager.fragments.filterIsInstance<MainFragment>()) {
            // A state can arrive after onSaveInstanceState, where commit() would throw.
            supportFragmentManager.beginTransaction().detach(fragment).attach(fragment).commitAllowingStateLoss()
        }
    }

    class MainPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * Position 0 is the main page; every other position, which getCount limits to 1, is
         * settings.
         */
        override fun getItem(position: Int): Fragment {
            return if (position == 0) {
                MainFragment()
            } else {
                SettingsFragment()
            }
        }

        override fun getCount(): Int {
            return 2
        }
    }
}
