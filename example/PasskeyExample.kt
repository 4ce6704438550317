// Example host app, run under Robolectric with the stand-ins in stubs/ (see README.md): an activity
// builds the Kotlin facade in onCreate and registers a passkey with the sdkInput given on the
// command line (-DsdkInput=Base64 of the options JSON; a sample when none is given), then
// authenticates with it: the same rpId, a new challenge and the registered id.
package example

import android.app.KeyguardManager
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.encoding.Base64Codec
import com.adyen.authentication.AdyenAuthentication
import com.adyen.authentication.AuthenticationResult
import com.adyen.authentication.decode
import com.adyen.authentication.encode
import com.adyen.authentication.runOnHost
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.security.SecureRandom

class ExampleActivity : FragmentActivity() {
    lateinit var authentication: AdyenAuthentication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        authentication = AdyenAuthentication(this)
    }
}

@RunWith(RobolectricTestRunner::class)
class PasskeyExample {

    @Test
    fun run() {
        val sdkInput = System.getProperty("sdkInput").orEmpty().ifEmpty {
            encode("""{"challenge":"c2FtcGxlLWNoYWxsZW5nZQ","rpId":"example.com","user":{"name":"shopper","displayName":"Shopper"}}""")
        }
        println("sdkInput: ${decode(sdkInput)}")
        val activity = Robolectric.setupActivity(ExampleActivity::class.java)
        // The stand-in device has a secure lock screen, so passkeys are available.
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)

        val registration = runOnHost(activity) { activity.authentication.register(sdkInput) }
        report("register", registration)
        if (registration !is AuthenticationResult.RegistrationSuccessful) return

        val rpId = JSONObject(decode(registration.sdkOutput)).getString("rpId")
        val challenge = Base64Codec.encode(ByteArray(32).also { SecureRandom().nextBytes(it) })
        val authentication = runOnHost(activity) {
            activity.authentication.authenticate(challenge, rpId, listOf(registration.rawId), null)
        }
        report("authenticate", authentication)
    }

    private fun report(call: String, result: AuthenticationResult) {
        println("$call: $result")
        val sdkOutput = when (result) {
            is AuthenticationResult.RegistrationSuccessful -> result.sdkOutput
            is AuthenticationResult.AuthenticationSuccessful -> result.sdkOutput
            else -> return
        }
        println("$call sdkOutput: ${JSONObject(decode(sdkOutput)).toString(2)}")
    }
}
