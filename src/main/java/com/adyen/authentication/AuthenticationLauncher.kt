/*
 * Holds two launchers that start an IntentSender for a result, one for credential creation and one
 * for authentication, together with the activity's lifecycle scope. Each launcher hands its
 * ActivityResult to the callback last given to the matching setter. A later setter call replaces
 * the earlier callback, and a result that arrives while no callback is set is dropped by the
 * null-safe call.
 */
package com.adyen.authentication

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope

/**
 * Registers the two launchers for a host that builds [AdyenAuthentication] from a Context. Build it
 * in the activity's onCreate, before STARTED; each result goes to the callback set later.
 */
@Keep
class AuthenticationLauncher(activity: ComponentActivity) {

    private var createCredentialResultCallback: ((ActivityResult) -> Unit)? = null
    private var authenticateCredentialResultCallback: ((ActivityResult) -> Unit)? = null

    val createCredentialIntentLauncher: ActivityResultLauncher<IntentSenderRequest> =
        activity.registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
            createCredentialResultCallback?.invoke(it)
        }

    val authenticateCredentialIntentLauncher: ActivityResultLauncher<IntentSenderRequest> =
        activity.registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
            authenticateCredentialResultCallback?.invoke(it)
        }

    /**
     * Exposed so callers can run suspending calls tied to this activity's lifecycle, as
     * HostFormsTest does with its launcher host.
     */
    val lifecycleCoroutineScope: LifecycleCoroutineScope = activity.lifecycleScope

    fun setCreateCredentialResultCallback(callback: (ActivityResult) -> Unit) {
        // Only results delivered after this call reach the new callback; the launchers themselves
        // never change.
        createCredentialResultCallback = callback
    }

    fun setAuthenticateCredentialResultCallback(callback: (ActivityResult) -> Unit) {
        authenticateCredentialResultCallback = callback
    }
}
