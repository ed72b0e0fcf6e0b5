// Stand-in for the OneSignal push service, which no registry here serves: a user tag is logged
// instead of being sent.
package com.onesignal

import android.util.Log

object OneSignal {

    @JvmStatic
    fun sendTag(key: String, value: String) {
        Log.i("OneSignal", "$key=$value")
    }
}
