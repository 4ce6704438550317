/*
 * Models each outcome an authentication or registration can report: cancellation, a plain error
 * message, an authenticator error response from the FIDO2 API, or one of two success cases that
 * carry encoded fields plus sdkOutput. Callers branch on the sealed subtype.
 */
package com.adyen.authentication

import androidx.annotation.Keep
import com.google.android.gms.fido.fido2.api.common.AuthenticatorErrorResponse

@Keep
sealed class AuthenticationResult {

    @Keep
    object Canceled : AuthenticationResult()

    @Keep
    data class Error(
        val errorMessage: String
    ) : AuthenticationResult()

    @Keep
    data class AuthenticationError(
        val authenticationError: AuthenticatorErrorResponse
    ) : AuthenticationResult()

    /**
     * Of all the fields in this class, only userHandle may be null.
     */
    @Keep
    data class AuthenticationSuccessful(
        val credentialId: String,
        val clientData: String,
        val authenticatorData: String,
        val signature: String,
        val userHandle: String?,
        val sdkOutput: String,
    ) : AuthenticationResult()

    @Keep
    data class RegistrationSuccessful(
        val rawId: String,
        val clientData: String,
        val attestationObject: String,
        val sdkOutput: String
    ) : AuthenticationResult()
}
