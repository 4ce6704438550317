/*
 * Passes a credential-creation activity result to the given PasskeyAuthenticator as a plain Kotlin
 * function value.
 */
package app.encoding

import androidx.activity.result.ActivityResult

class CreateResultFunction(private val handler: PasskeyAuthenticator) : (ActivityResult) -> Unit {
    override fun invoke(result: ActivityResult) {
        handler.handleCreateCredentialResult(result)
    }
}
