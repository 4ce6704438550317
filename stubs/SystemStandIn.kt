// Stand-in for the Android system's part: it runs the PendingIntent the library launched last
// (SoftwareAuthenticatorActivity) and hands the result back to the launching activity's result
// registry, or RESULT_CANCELED when the user backs out.
package stubs

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender

object SystemStandIn {

    @JvmStatic
    @JvmOverloads
    fun answerLastLaunch(activity: ComponentActivity, userBacksOut: Boolean = false) {
        val request = shadowOf(activity).lastIntentSenderRequest
        var resultCode = Activity.RESULT_CANCELED
        var data: Intent? = null
        if (!userBacksOut) {
            val intent = shadowOf((request.intentSender as RoboIntentSender).pendingIntent).savedIntent
            val authenticator = Robolectric.buildActivity(SoftwareAuthenticatorActivity::class.java, intent).create().get()
            resultCode = shadowOf(authenticator).resultCode
            data = shadowOf(authenticator).resultIntent
        }
        activity.activityResultRegistry.dispatchResult(request.requestCode, resultCode, data)
    }
}
