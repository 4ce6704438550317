package com.adyen.authentication

import android.content.Context
import android.util.Log
import androidx.annotation.Keep
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import app.encoding.PasskeyAuthenticator
import com.adyen.authentication.model.User
import kotlinx.coroutines.launch

/**
 * The [AdyenAuthenticationJava] class is used to run the registration flow or authentication flow.
 * This class can be used from both Java and Kotlin.
 * The [AdyenAuthenticationJava] constructor accepts a [FragmentActivity] or [Fragment] that is used
 * to display the Android UI.
 */
@Keep
class AdyenAuthenticationJava {

    /**
     * Runs the actual flows. This class only turns the suspend calls into callbacks.
     */
    internal val impl: PasskeyAuthenticator

    /**
     * Every call is launched in this scope. If the scope is cancelled first, the callback never
     * fires.
     */
    private val lifecycleCoroutineScope: LifecycleCoroutineScope

    /**
     * Constructor
     *
     * @param activity A [FragmentActivity] that will be used to display the Android UI.
     */
    constructor(activity: FragmentActivity) {
        this.impl = PasskeyAuthenticator(activity)
        // The scope is tied to the activity. Calls made after the activity is destroyed do not
        // run, and calls still in flight are cancelled.
        lifecycleCoroutineScope = activity.lifecycleScope
    }

    /**
     * Constructor
     *
     * @param fragment A [Fragment] that will be used to display the Android UI.
     */
    constructor(fragment: Fragment) {
        this.impl = PasskeyAuthenticator(fragment)
        // This follows the fragment's own lifecycle, not its view's. Destroying only the view does
        // not cancel pending calls.
        lifecycleCoroutineScope = fragment.lifecycleScope
    }

    /**
     * Constructor
     *
     * @param context A [Context] that will be used to display the Android UI.
     * @param launcher An [AuthenticationLauncher] instance whose coroutine scope runs the calls.
     */
    constructor(context: Context, launcher: AuthenticationLauncher) {
        this.impl = PasskeyAuthenticator(context, launcher)
        // The launcher's scope alone decides how long calls may run and on which thread the
        // callbacks arrive.
        lifecycleCoroutineScope = launcher.lifecycleCoroutineScope
    }

    /**
     * Checks whether authentication is available on the device.
     * Returns AVAILABLE or UNAVAILABLE result
     *
     * @param availabilityCallback Callback receiving [AvailabilityResult] value
     */
    fun isAvailable(availabilityCallback: AvailabilityCallback) {
        // With an activity or fragment scope, this runs on the main dispatcher, so the callback
        // arrives on the main thread.
        lifecycleCoroutineScope.launch {
            // Passing a null relying party id makes this a device-only check, the same as in the
            // Kotlin class.
            AvailabilityCheckCoroutine(this@AdyenAuthenticationJava, availabilityCallback)(this)
        }
    }

    /**
     * Checks if there is a registered credential in local memory.
     *
     * @param sdkInput SDK input serialized in JSON string format
     * @param hasCredentialCallback Callback receiving the [Boolean] result of the check
     */
    fun hasCredential(sdkInput: String, hasCredentialCallback: HasCredentialCallback) {
        lifecycleCoroutineScope.launch {
            // Reached only if the check finishes before the scope is cancelled.
            hasCredentialCoroutine(this, this@AdyenAuthenticationJava, sdkInput, hasCredentialCallback)
        }
    }

    /**
     * Checks if there is at least one of the given credentials in local memory.
     *
     * @param serverCredentialIds List of credential IDs serialized in base64 format
     * @param hasCredentialCallback Callback receiving the [Boolean] result of the check
     */
    fun hasCredential(serverCredentialIds: List<String>, hasCredentialCallback: HasCredentialCallback) {
        lifecycleCoroutineScope.launch {
            // True if any one of the IDs is stored.
            hasCredentialsListCoroutine(this, this@AdyenAuthenticationJava, serverCredentialIds, hasCredentialCallback)
        }
    }

    /**
     * Initiate the registration flow.
     *
     * @param challenge Challenge used during registration
     * @param relyingPartyId Relying Party ID used during registration
     * @param user User metadata used during registration
     * @param callback Callback receiving [AuthenticationResult] value
     */
    @JvmOverloads
    fun register(
        challenge: String,
        relyingPartyId: String,
        user: User? = null,
        callback: AuthenticationResultCallback
    ) {
        // @JvmOverloads removes the defaulted user parameter, which gives Java a three-argument
        // form that still takes the callback. This line logs when the call is made, before the
        // flow runs.
        Log.d(TAG, "callback register")
        lifecycleCoroutineScope.launch {
            // The result arrives only through the callback. The method itself returns at once.
            AuthenticateWithCredentialsCoroutine(this@AdyenAuthenticationJava, challenge, relyingPartyId, user, callback)(this)
        }
    }

    /**
     * Initiate the registration flow.
     *
     * @param sdkInput SDK input serialized in JSON string format
     * @param user User metadata used during registration
     * @param callback Callback receiving [AuthenticationResult] value
     */
    @JvmOverloads
    fun register(
        sdkInput: String,
        user: User? = null,
        callback: AuthenticationResultCallback
    ) {
        Log.d(TAG, "callback register")
        lifecycleCoroutineScope.launch {
            // Same overload rule as above: Java gets register(sdkInput, callback).
            AuthenticateUserCoroutine(this@AdyenAuthenticationJava, sdkInput, user, callback)(this)
        }
    }

    /**
     * Initiate the authentication flow.
     *
     * @param sdkInput SDK input serialized in JSON string format
     * @param callback Callback receiving [AuthenticationResult] value
     */
    fun authenticate(sdkInput: String, callback: AuthenticationResultCallback) {
        Log.d(TAG, "callback authenticate")
        lifecycleCoroutineScope.launch {
            // The callback receives both success and error results.
            authenticateCoroutine(this, this@AdyenAuthenticationJava, sdkInput, callback)
        }
    }

    /**
     * Initiate the authentication flow.
     *
     * @param challenge A challenge used
     * @param relyingPartyId Relying Party ID
     * @param credentialIds List of Credential IDs used during the registration
     * @param pspReference PSP reference
     * @param callback Callback receiving [AuthenticationResult] value
     */
    fun authenticate(
        challenge: String,
        relyingPartyId: String,
        credentialIds: List<String>,
        pspReference: String?,
        callback: AuthenticationResultCallback
    ) {
        Log.d(TAG, "callback authenticate")
        lifecycleCoroutineScope.launch {
            // pspReference is passed through unchanged and may be null.
            authenticateWithIdsCoroutine(
                this, this@AdyenAuthenticationJava,
                challenge, relyingPartyId,
                credentialIds, pspReference, callback
            )
        }
    }

    /**
     * Authenticator availability callback
     */
    @Keep
    interface AvailabilityCallback {
        /**
         * Receives [AvailabilityResult] result from [AdyenAuthenticationJava.isAvailable] call
         *
         * @param availabilityResult [AvailabilityResult] result of the call
         */
        fun onIsAvailableReceived(availabilityResult: AvailabilityResult)
    }

    /**
     * Has stored credential callback
     */
    @Keep
    interface HasCredentialCallback {
        /**
         * Receives [Boolean] result of check from [AdyenAuthenticationJava.hasCredential] call
         *
         * @param hasCredential result of the check
         */
        fun onCredentialsChecked(hasCredential: Boolean)
    }

    /**
     * Authentication result callback
     */
    @Keep
    interface AuthenticationResultCallback {
        /**
         * @param result [AuthenticationResult] of the registration or authentication flow
         */
        fun onAuthenticationResult(result: AuthenticationResult)
    }

    companion object {
        private val TAG = AdyenAuthenticationJava::class.simpleName
    }
}
