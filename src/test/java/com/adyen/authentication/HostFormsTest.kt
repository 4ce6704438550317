/*
 * Runs one register-then-authenticate round for two other ways of hosting the facade. One is a
 * fragment that builds it in its own onCreate. The other is an application Context paired with an
 * AuthenticationLauncher built in a ComponentActivity's onCreate. Each round passes the host's own
 * coroutine scope to runOnHost, while launches are still read from the activity.
 */
package com.adyen.authentication

import android.app.KeyguardManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class HostFragment : Fragment() {
    lateinit var authentication: AdyenAuthentication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built in onCreate, so the facade exists as soon as the fragment is created; the test
        // reads it only after commitNow.
        authentication = AdyenAuthentication(this)
    }
}

class LauncherHostActivity : ComponentActivity() {
    lateinit var launcher: AuthenticationLauncher

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launcher = AuthenticationLauncher(this)
    }
}

@RunWith(RobolectricTestRunner::class)
class HostFormsTest {

    @Before
    fun secureDevice() {
        clearStoredCredentials()
        // Uses the application's KeyguardManager, the one the FIDO2 client shadow reads, since the
        // activities are only built inside each test.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
    }

    private fun registerThenAuthenticate(activity: ComponentActivity, scope: CoroutineScope, authentication: AdyenAuthentication) {
        val registration = runOnHost(activity, scope) { authentication.register("Y2hhbGxlbmdl", "example.com") }
        val rawId = (registration as AuthenticationResult.RegistrationSuccessful).rawId
        val result = runOnHost(activity, scope) { authentication.authenticate("AAECAw", "example.com", listOf(rawId), null) }
        assertEquals(rawId, (result as AuthenticationResult.AuthenticationSuccessful).credentialId)
    }

    @Test
    fun fragmentHostRegistersAndAuthenticates() {
        val activity = Robolectric.setupActivity(FragmentActivity::class.java)
        val fragment = HostFragment()
        // commitNow runs the fragment's onCreate before returning, so its authentication property
        // is set when read below.
        activity.supportFragmentManager.beginTransaction().add(fragment, "passkeys").commitNow()
        registerThenAuthenticate(activity, fragment.lifecycleScope, fragment.authentication)
    }

    @Test
    fun contextWithLauncherRegistersAndAuthenticates() {
        val activity = Robolectric.setupActivity(LauncherHostActivity::class.java)
        // Pairs the application Context with the launcher the activity registered, and the round
        // runs in that launcher's lifecycle scope.
        val authentication = AdyenAuthentication(activity.applicationContext, activity.launcher)
        registerThenAuthenticate(activity, activity.launcher.lifecycleCoroutineScope, authentication)
    }
}
