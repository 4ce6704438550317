/*
 * Runs an authentication through the impl with the challenge, relying party id, ids and optional
 * pspReference, then passes the result to the callback only if the scope is still active.
 */
package com.adyen.authentication

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

@Suppress("LongParameterList", "UnusedPrivateMember")
internal suspend fun authenticateWithIdsCoroutine(
    scope: CoroutineScope,
    adyenAuthentication: AdyenAuthenticationJava,
    challenge: String,
    relyingPartyId: String,
    ids: List<String>,
    pspReference: String?,
    callback: AdyenAuthenticationJava.AuthenticationResultCallback
) {
    // The arguments are positional, so their order here decides which parameter each value fills.
    val result = adyenAuthentication.impl.startAuthentication(
        challenge,
        relyingPartyId,
        ids,
        pspReference,
    )

    // The result is only delivered while the launching scope is still active.
    if (scope.isActive) callback.onAuthenticationResult(result)
}
