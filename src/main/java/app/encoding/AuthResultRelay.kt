/*
 * Relays each authentication activity result unchanged to the PasskeyAuthenticator it was built
 * with, as an ActivityResultCallback.
 */
package app.encoding

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

class AuthResultRelay(private val handler: PasskeyAuthenticator) :
    ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        handler.handleAuthenticateCredentialResult(result)
    }
}
