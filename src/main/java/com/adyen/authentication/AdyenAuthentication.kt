package com.adyen.authentication

import android.content.Context
import androidx.annotation.Keep
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.encoding.PasskeyAuthenticator
import app.encoding.adyenDataStore
import com.adyen.authentication.model.User
import com.google.android.gms.fido.Fido

/**
 * The [AdyenAuthentication] class is used to run the registration flow or authentication flow.
 * The [AdyenAuthentication] constructor accepts a [FragmentActivity] or [Fragment] that is used
 * to display the Android UI.
 */
@Keep
class AdyenAuthentication {

    /**
     * Every constructor assigns this. All instance calls delegate to it.
     */
    private var impl: PasskeyAuthenticator

    /**
     *
     * Constructor
     *
     * @param activity A [FragmentActivity] that will be used to display the Android UI.
     */
    constructor(activity: FragmentActivity) {
        impl = PasskeyAuthenticator(activity)
    }

    /**
     *
     * Constructor
     *
     * @param fragment A [Fragment] that will be used to display the Android UI.
     */
    constructor(fragment: Fragment) {
        impl = PasskeyAuthenticator(fragment)
    }

    /**
     *
     * Constructor
     *
     * @param context A [Context] that will be used to display the Android UI.
     * @param launcher An [AuthenticationLauncher] instance.
     */
    constructor(context: Context, launcher: AuthenticationLauncher) {
        // Use this constructor when no activity or fragment hosts the flow. The launcher is passed
        // through together with the context.
        impl = PasskeyAuthenticator(context, launcher)
    }

    /**
     * Checks if Authentication is available on the device, if relying party id is not provided,
     * this device check only.
     *
     * @return [AvailabilityResult] - AVAILABLE or UNAVAILABLE
     */
    suspend fun checkAvailability(): AvailabilityResult {
        // Passing a null relying party id limits this to the device check. It reuses this
        // instance's client rather than building a new one.
        return PasskeyAuthenticator.availabilityChecker.checkAvailability(impl.fido2Client, null)
    }

    /**
     * Checks if there is a registered credential in local memory.
     *
     * @param sdkInput SDK input serialized in JSON string format
     * @return [Boolean] - True if credentials type is present, False otherwise
     */
    suspend fun hasCredential(sdkInput: String): Boolean {
        // Reads through this instance's data store. The companion overload reads
        // context.adyenDataStore directly.
        return PasskeyAuthenticator.availabilityChecker.hasCredential(
            impl.dataStore,
            sdkInput
        )
    }

    /**
     * Checks if there is at least one of the given credentials in local memory.
     *
     * @param serverCredentialIds List of serialized in base64 credential ID
     * @return [Boolean] - True if at least one credential id is present, False otherwise
     */
    suspend fun hasCredential(serverCredentialIds: List<String>): Boolean {
        // True if any one of the given IDs is stored. Not all of them need to be present.
        return PasskeyAuthenticator.availabilityChecker.hasCredential(
            impl.dataStore,
            serverCredentialIds
        )
    }

    /**
     * Initiate the registration flow.
     *
     * @param challenge Challenge used during registration
     * @param relyingPartyId Relying Party ID used during registration
     * @param user User metadata used during registration
     *
     * @return [AuthenticationResultSuccess] - if successful registration or [AuthenticationResultError] in case of any error
     */
    suspend fun register(challenge: String, relyingPartyId: String, user: User? = null): AuthenticationResult {
        // user may be null. The outcome is a result value, as the doc above states.
        return impl.startRegistration(challenge, relyingPartyId, user)
    }

    /**
     * Initiate the registration flow.
     *
     * @param sdkInput SDK input serialized in JSON string format
     * @param user User metadata used during registration
     *
     * @return [AuthenticationResultSuccess] - if successful registration or [AuthenticationResultError] in case of any error
     */
    suspend fun register(sdkInput: String, user: User? = null): AuthenticationResult {
        return impl.startRegistrationFromRequest(sdkInput, user)
    }

    /**
     * Initiate the authentication flow.
     *
     * @param sdkInput SDK input serialized in JSON string format
     * @return [AuthenticationResultSuccess] if authentication is successful or [AuthenticationResultError] on any error
     */
    suspend fun authenticate(sdkInput: String): AuthenticationResult {
        return impl.startAuthenticationFromRequest(sdkInput)
    }

    /**
     * Initiate the authentication flow.
     *
     * @param challenge A challenge used
     * @param relyingPartyId Relying Party ID
     * @param credentialIds List of Credential IDs used during the registration
     * @param pspReference PSP reference
     * @return [AuthenticationResultSuccess] if authentication is successful or [AuthenticationResultError] on any error
     */
    suspend fun authenticate(
        challenge: String,
        relyingPartyId: String,
        credentialIds:List<String>,
        pspReference:String?
    ): AuthenticationResult {
        // pspReference may be null.
        return impl.startAuthentication(challenge,relyingPartyId,credentialIds,pspReference)
    }

    @Keep
    companion object {

        /**
         * Checks if Authentication is available on the device, if relying party id is not provided,
         * this device check only.
         * This method can run before usual class construction
         * Returns AVAILABLE or UNAVAILABLE result
         *
         * @param context
         * @param relyingPartyId
         * @return [AvailabilityResult]
         */
        suspend fun checkAvailability(context: Context, relyingPartyId:String? = null): AvailabilityResult {
            // Builds a Fido2 API client from the context, so no instance or host UI is needed.
            return PasskeyAuthenticator.availabilityChecker.checkAvailability(Fido.getFido2ApiClient(context),relyingPartyId)
        }


        /**
         * Checks if there is a registered credential in local memory.
         * This method can run before usual class construction
         *
         * @param context
         * @param sdkInput
         * @return true if matching credential is present, false otherwise
         */
        suspend fun hasCredential(context: Context, sdkInput: String): Boolean {
            // No PasskeyAuthenticator exists here, so this reads the context's data store
            // directly.
            return PasskeyAuthenticator.availabilityChecker.hasCredential(
                context.adyenDataStore,
                sdkInput
            )
        }
    }
}
