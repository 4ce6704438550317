/*
 * Passes an authentication activity result to the given PasskeyAuthenticator as a plain Kotlin
 * function value.
 */
package app.encoding

import androidx.activity.result.ActivityResult

class AuthResultFunction(private val handler: PasskeyAuthenticator) : (ActivityResult) -> Unit {
    override fun invoke(result: ActivityResult) {
        handler.handleAuthenticateCredentialResult(result)
    }
}
