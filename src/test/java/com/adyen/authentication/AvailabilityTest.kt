package com.adyen.authentication

import android.app.KeyguardManager
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.async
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
        fun check(call: suspend () -> AvailabilityResult) = activity.lifecycleScope.async { call() }.result()
        fun sdkOutput(call: suspend () -> AvailabilityResult) = decode((check(call) as AvailabilityResult.Available).sdkOutput)

        keyguard.setIsDeviceSecure(true)
        assertEquals("""{"version":1,"device":"android"}""", sdkOutput { authentication.checkAvailability() })
        assertEquals(
            """{"version":1,"device":"android","rpId":"example.com"}""",
            sdkOutput { AdyenAuthentication.checkAvailability(activity, "example.com") }
        )
        assertEquals("""{"version":1,"device":"android"}""", sdkOutput { AdyenAuthentication.checkAvailability(activity, "") })

        keyguard.setIsDeviceSecure(false)
        assertEquals(AvailabilityResult.Unavailable, check { authentication.checkAvailability() })
        assertEquals(AvailabilityResult.Unavailable, check { AdyenAuthentication.checkAvailability(activity, "example.com") })
    }
}
