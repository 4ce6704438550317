/*
 * Hands a challenge, relying party id and optional user to impl.startRegistration, then reports
 * the result to the Java callback unless the passed scope has ended.
 */
package com.adyen.authentication

import com.adyen.authentication.model.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal class AuthenticateWithCredentialsCoroutine(
    private val authentication: AdyenAuthenticationJava,
    private val challenge: String,
    private val relyingPartyId: String,
    private val user: User?,
    private val callback: AdyenAuthenticationJava.AuthenticationResultCallback,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // The inputs are forwarded positionally, so challenge and relyingPartyId must not be
        // swapped.
        val authenticationResult = authentication.impl.startRegistration(
            challenge,
            relyingPartyId,
            user,
        )

        // This is checked only after the call returns, so the registration work still runs; an
        // inactive scope just means the caller receives no callback.
        if (scope.isActive) {
            callback.onAuthenticationResult(authenticationResult)
        }
    }
}
