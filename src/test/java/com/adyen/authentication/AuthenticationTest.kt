/*
 * Robolectric tests for passkey authentication and stored-credential checks through the Kotlin
 * facade, run against the software authenticator. Each test starts with an empty DataStore and a
 * secure lock screen, registers a passkey through runOnHost, and then authenticates or checks ids
 * against it. The tests read what was launched from the shadow activity's last IntentSender
 * request. They verify the returned assertion with the public key the software authenticator
 * holds.
 */
package com.adyen.authentication

import android.app.KeyguardManager
import androidx.fragment.app.FragmentActivity
import app.encoding.Base64Codec
import com.google.android.gms.fido.fido2.api.common.ErrorCode
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender
import stubs.SoftwareAuthenticatorActivity
import java.security.MessageDigest
import java.security.Signature

@RunWith(RobolectricTestRunner::class)
class AuthenticationTest {

    private val host = Robolectric.buildActivity(FragmentActivity::class.java).create()
    private val activity = host.get()
    /**
     * The facade is built while the activity is only created, and the also block starts and
     * resumes it afterwards, so anything the facade registers with the activity is registered
     * before STARTED, as androidx requires for result launchers.
     */
    private val authentication = AdyenAuthentication(activity).also { host.start().resume() }
    private val keyguard = shadowOf(activity.getSystemService(KeyguardManager::class.java))
    /**
     * Base64 id that is never registered, used as the non-matching entry in allow lists and
     * sdkInput.
     */
    private val unknownId = "bm90LXN0b3JlZA=="

    @Before
    fun secureDevice() {
        clearStoredCredentials()
        keyguard.setIsDeviceSecure(true)
    }

    private fun register(): String {
        // The two-argument form takes a Base64 challenge and an rpId; the cast fails the test if
        // anything but success comes back.
        val result = runOnHost(activity) { authentication.register("Y2hhbGxlbmdl", "example.com") }
        return (result as AuthenticationResult.RegistrationSuccessful).rawId
    }

    /**
     * Builds Base64 sdkInput JSON with a fixed challenge and rpId and the given ids as
     * registeredCredentials; passing no ids gives an empty array.
     */
    private fun sdkInput(vararg ids: String) =
        encode(JSONObject().put("challenge", "AAECAw").put("rpId", "example.com").put("registeredCredentials", JSONArray(ids)).toString())

    @Test
    fun authenticateSignsWithTheStoredCredential() {
        val rawId = register()
        // The unknown id comes first, so the result shows that the stored id is picked out of a
        // mixed list; pspReference is added to check that it is echoed into sdkOutput.
        val input = JSONObject().put("challenge", "AAECAw").put("rpId", "example.com")
            .put("registeredCredentials", JSONArray(listOf(unknownId, rawId))).put("pspReference", "psp-1")
        val result = runOnHost(activity) { authentication.authenticate(encode(input.toString())) }
            as AuthenticationResult.AuthenticationSuccessful

        // Digs the Intent out of the last IntentSender request to read the options the
        // authenticator received; the next assertion shows that only the stored id is left in its
        // allow list.
        val intent = shadowOf((shadowOf(activity).lastIntentSenderRequest.intentSender as RoboIntentSender).pendingIntent).savedIntent
        val options = PublicKeyCredentialRequestOptions.deserializeFromBytes(intent.getByteArrayExtra(SoftwareAuthenticatorActivity.OPTIONS))
        assertEquals(listOf(rawId), options.allowList!!.map { Base64Codec.encode(it.id) })
        assertEquals(rawId, result.credentialId)
        val held = SoftwareAuthenticatorActivity.credentials.getValue(rawId)
        assertArrayEquals(held.user.id, Base64Codec.decode(result.userHandle))
        val clientData = Base64Codec.decode(result.clientData)
        assertEquals("webauthn.get", JSONObject(String(clientData)).getString("type"))
        // The signature covers authenticatorData followed by the SHA-256 of clientData, the same
        // bytes the software authenticator signs in its sign method.
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(held.keyPair.public)
            update(Base64Codec.decode(result.authenticatorData))
            update(MessageDigest.getInstance("SHA-256").digest(clientData))
        }
        assertTrue(verifier.verify(Base64Codec.decode(result.signature)))
        val sdkOutput = JSONObject().put("version", 1).put("device", "android")
            .put("assertionObject", result.authenticatorData).put("credentialId", rawId)
            .put("clientData", result.clientData).put("signature", result.signature)
        // Compared as JSON strings, so the key order must match exactly, with pspReference and
        // rpId after the assertion fields.
        assertEquals(
            JSONObject(sdkOutput.toString()).put("pspReference", "psp-1").put("rpId", "example.com").toString(),
            decode(result.sdkOutput)
        )

        // This form takes no sdkInput, so there is no pspReference to echo into sdkOutput.
        val withIds = runOnHost(activity) { authentication.authenticate("AAECAw", "example.com", listOf(rawId), null) }
            as AuthenticationResult.AuthenticationSuccessful
        assertFalse(JSONObject(decode(withIds.sdkOutput)).has("pspReference"))
    }

    @Test
    fun storedCredentialChecksAnswerWhetherAnyIdIsStored() {
        val rawId = register()
        // The answer is true when at least one listed id is stored, in both the list form and the
        // sdkInput form; sdkInput without registeredCredentials gives false.
        assertTrue(runOnHost(activity) { authentication.hasCredential(listOf(unknownId, rawId)) })
        assertFalse(runOnHost(activity) { authentication.hasCredential(listOf(unknownId)) })
        assertTrue(runOnHost(activity) { authentication.hasCredential(sdkInput(unknownId, rawId)) })
        assertFalse(runOnHost(activity) { authentication.hasCredential(sdkInput(unknownId)) })
        assertFalse(runOnHost(activity) { authentication.hasCredential(encode("""{"challenge":"AAECAw","rpId":"example.com"}""")) })
        // The companion form needs only a Context and sdkInput, with no launcher or activity-bound
        // facade.
        assertTrue(runOnHost(activity) { AdyenAuthentication.hasCredential(activity.applicationContext, sdkInput(rawId)) })
        assertFalse(runOnHost(activity) { AdyenAuthentication.hasCredential(activity.applicationContext, sdkInput(unknownId)) })
    }

    @Test
    fun authenticateErrors() {
        val rawId = register()
        // Kept so the identity check below shows that both no-match errors come back without
        // launching the authenticator.
        val launched = shadowOf(activity).lastIntentSenderRequest
        val noMatch = AuthenticationResult.Error("No matching credentials available on this device.")
        assertEquals(noMatch, runOnHost(activity) { authentication.authenticate(sdkInput(unknownId)) })
        assertEquals(noMatch, runOnHost(activity) { authentication.authenticate(encode("""{"challenge":"AAECAw","rpId":"example.com"}""")) })
        assertSame(launched, shadowOf(activity).lastIntentSenderRequest)

        // This call does launch, and the authenticator refuses because the stored credential
        // belongs to example.com, not other.example; its NOT_ALLOWED_ERR comes back wrapped in
        // AuthenticationError.
        val refused = runOnHost(activity) { authentication.authenticate("AAECAw", "other.example", listOf(rawId), null) }
        assertEquals(ErrorCode.NOT_ALLOWED_ERR, (refused as AuthenticationResult.AuthenticationError).authenticationError.errorCode)
        // userBacksOut makes runOnHost answer the launch as a user who backs out, which must come
        // back as Canceled.
        assertEquals(
            AuthenticationResult.Canceled,
            runOnHost(activity, userBacksOut = true) { authentication.authenticate(sdkInput(rawId)) }
        )
        // With the lock screen made insecure, the call gives an Error even though a matching
        // credential is stored.
        keyguard.setIsDeviceSecure(false)
        assertEquals(
            AuthenticationResult.Error("Authentication API not available on this device."),
            runOnHost(activity) { authentication.authenticate(sdkInput(rawId)) }
        )
    }
}
