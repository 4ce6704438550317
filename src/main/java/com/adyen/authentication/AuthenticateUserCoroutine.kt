/*
 * Forwards the SDK input and optional user to impl.startRegistrationFromRequest, then passes the
 * result of that suspending call to the callback.
 */
package com.adyen.authentication

import com.adyen.authentication.model.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal class AuthenticateUserCoroutine(
    private val authentication: AdyenAuthenticationJava,
    private val sdkInput: String,
    private val user: User?,
    private val callback: AdyenAuthenticationJava.AuthenticationResultCallback,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        val authenticationResult = authentication.impl.startRegistrationFromRequest(sdkInput, user)

        // If the scope is no longer active, for example because it was cancelled, the result is
        // dropped and the callback is never invoked.
        if (scope.isActive) {
            callback.onAuthenticationResult(authenticationResult)
        }
    }
}
