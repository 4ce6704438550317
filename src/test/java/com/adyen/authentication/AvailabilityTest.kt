/*
 * Checks that availability follows the lock screen state reported to the FIDO2 client. With a
 * secure device, each checkAvailability form returns Available, and its decoded sdkOutput carries
 * version and device, plus rpId only when a non-empty one is passed. Without a secure lock screen,
 * both forms return Unavailable.
 */
package com.adyen.authentication

import android.app.KeyguardManager
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AvailabilityTest {

    @Test
    fun availabilityFollowsTheSecureLockScreen() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).create().get()
        val authentication = AdyenAuthentication(activity)
        val keyguard = shadowOf(activity.getSystemService(KeyguardManager::class.java))
        // Runs a check on the host, casts the result to Available and decodes its sdkOutput; the
        // cast fails the test on Unavailable.
        fun sdkOutput(call: suspend () -> AvailabilityResult) =
            decode((runOnHost(activity, call = call) as AvailabilityResult.Available).sdkOutput)

        keyguard.setIsDeviceSecure(true)
        assertEquals("""{"version":1,"device":"android"}""", sdkOutput { authentication.checkAvailability() })
        assertEquals(
            """{"version":1,"device":"android","rpId":"example.com"}""",
            sdkOutput { AdyenAuthentication.checkAvailability(activity, "example.com") }
        )
        assertEquals("""{"version":1,"device":"android"}""", sdkOutput { AdyenAuthentication.checkAvailability(activity, "") })

        keyguard.setIsDeviceSecure(false)
        assertEquals(AvailabilityResult.Unavailable, runOnHost(activity) { authentication.checkAvailability() })
        assertEquals(
            AvailabilityResult.Unavailable,
            runOnHost(activity) { AdyenAuthentication.checkAvailability(activity, "example.com") }
        )
    }
}
