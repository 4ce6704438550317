/*
 * Asks the passkey availability checker whether the authentication's FIDO2 client can be used, and
 * reports the answer to a callback.
 */
package com.adyen.authentication

import app.encoding.PasskeyAuthenticator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal class AvailabilityCheckCoroutine(
    private val authentication: AdyenAuthenticationJava,
    private val callback: AdyenAuthenticationJava.AvailabilityCallback,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val result = PasskeyAuthenticator.availabilityChecker.checkAvailability(authentication.impl.fido2Client, null)

        // Skipped after cancellation, so the callback stays uncalled.
        if (scope.isActive) {
            callback.onIsAvailableReceived(result)
        }
    }
}
