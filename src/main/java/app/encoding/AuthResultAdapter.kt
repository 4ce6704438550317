/*
 * Forwards each authentication activity result to the given PasskeyAuthenticator through the
 * ActivityResultCallback interface, adding no logic.
 */
package app.encoding

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

class AuthResultAdapter(private val handler: PasskeyAuthenticator) :
    ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        handler.handleAuthenticateCredentialResult(result)
    }
}
