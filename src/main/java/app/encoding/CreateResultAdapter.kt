/*
 * Forwards each credential-creation activity result to the given PasskeyAuthenticator through the
 * ActivityResultCallback interface.
 */
package app.encoding

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

class CreateResultAdapter(private val handler: PasskeyAuthenticator) :
    ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        handler.handleCreateCredentialResult(result)
    }
}
