package com.adyen.authentication

import app.encoding.PasskeyAuthenticator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

@Suppress("UnusedPrivateMember")
internal suspend fun hasCredentialCoroutine(
    scope: CoroutineScope,
    adyenAuthentication: AdyenAuthenticationJava,
    credentialId: String,
    callback: AdyenAuthenticationJava.HasCredentialCallback,
) {
    // The single id is checked only against the credential store held by the impl. Credentials
    // kept elsewhere are not seen.
    val result = PasskeyAuthenticator.Companion.hasCredential(
        adyenAuthentication.impl.credentialStore,
        credentialId = credentialId
    )

    // The result is only delivered while the launching scope is still active.
    if (scope.isActive) callback.onCredentialsChecked(result)
}
