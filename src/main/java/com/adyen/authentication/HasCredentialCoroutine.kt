package com.adyen.authentication

import app.encoding.PasskeyAuthenticator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

@Suppress("UnusedPrivateMember")
internal suspend fun hasCredentialCoroutine(
    scope: CoroutineScope,
    adyenAuthentication: AdyenAuthenticationJava,
    sdkInput: String,
    callback: AdyenAuthenticationJava.HasCredentialCallback,
) {
    // The sdkInput's ids are checked only against the data store held by the impl. Credentials
    // kept elsewhere are not seen.
    val result = PasskeyAuthenticator.availabilityChecker.hasCredential(
        adyenAuthentication.impl.dataStore,
        sdkInput
    )

    // The result is only delivered while the launching scope is still active.
    if (scope.isActive) callback.onCredentialsChecked(result)
}
