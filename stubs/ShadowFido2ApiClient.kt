// Stand-in for Google Play services' FIDO2 service behind Fido2ApiClient, which only runs on a
// device: a Robolectric shadow, named in robolectric.properties. Availability is the device's own
// answer (a secure lock screen); the two pending intents start SoftwareAuthenticatorActivity.
package stubs

import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.Intent
import com.google.android.gms.fido.fido2.Fido2ApiClient
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Fido2ApiClient::class)
class ShadowFido2ApiClient {

    @Implementation
    fun isUserVerifyingPlatformAuthenticatorAvailable(): Task<Boolean> {
        // Answers from the lock screen alone; the real client asks Google Play services.
        val keyguard = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java)!!
        return Tasks.forResult(keyguard.isDeviceSecure)
    }

    @Implementation
    fun getRegisterPendingIntent(options: PublicKeyCredentialCreationOptions): Task<PendingIntent> =
        Tasks.forResult(authenticatorIntent(SoftwareAuthenticatorActivity.CREATE, options.serializeToBytes()))

    @Implementation
    fun getSignPendingIntent(options: PublicKeyCredentialRequestOptions): Task<PendingIntent> =
        Tasks.forResult(authenticatorIntent(SoftwareAuthenticatorActivity.SIGN, options.serializeToBytes()))

    private fun authenticatorIntent(request: String, options: ByteArray): PendingIntent {
        val context = RuntimeEnvironment.getApplication()
        // Opens this app's SoftwareAuthenticatorActivity, where the real client's intents open
        // Google Play services' FIDO2 screens.
        val intent = Intent(request, null, context, SoftwareAuthenticatorActivity::class.java)
            .putExtra(SoftwareAuthenticatorActivity.OPTIONS, options)
        return PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
