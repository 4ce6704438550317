/*
 * Checks a given list of credential ids against the data store held by the impl, and passes the
 * result to the Java callback only while the launching scope is still active.
 */
package com.adyen.authentication

import app.encoding.PasskeyAuthenticator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

@Suppress("UnusedPrivateMember")
internal suspend fun hasCredentialsListCoroutine(
    scope: CoroutineScope,
    adyenAuthentication: AdyenAuthenticationJava,
    credentialIds: List<String>,
    callback: AdyenAuthenticationJava.HasCredentialCallback,
) {
    val result = PasskeyAuthenticator.availabilityChecker.hasCredential(
        adyenAuthentication.impl.dataStore,
        credentialIds
    )

    // The result is only delivered while the launching scope is still active.
    if (scope.isActive) callback.onCredentialsChecked(result)
}
