package com.adyen.authentication

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

@Suppress("UnusedPrivateMember")
internal suspend fun authenticateCoroutine(
    scope: CoroutineScope,
    adyenAuthentication: AdyenAuthenticationJava,
    sdkInput: String,
    callback: AdyenAuthenticationJava.AuthenticationResultCallback
) {
    // Suspends until the flow finishes. If the scope is cancelled meanwhile, the callback is not
    // invoked at all.
    val result = adyenAuthentication.impl.startAuthenticationFromRequest(
        sdkInput = sdkInput
    )

    // The result is only delivered while the launching scope is still active.
    if (scope.isActive) callback.onAuthenticationResult(result)
}
