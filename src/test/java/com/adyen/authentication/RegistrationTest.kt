/*
 * Tests passkey registration through the Kotlin facade against the software authenticator: the
 * shape of a new credential, how challenge, rpId and user come from sdkInput or from arguments,
 * and the error results. Each test starts with an empty DataStore and a secure lock screen. Each
 * test reads the created credential straight from the authenticator's in-memory map.
 */
package com.adyen.authentication

import android.app.KeyguardManager
import androidx.fragment.app.FragmentActivity
import app.encoding.Base64Codec
import com.adyen.authentication.model.User
import com.google.android.gms.fido.fido2.api.common.ErrorCode
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.SoftwareAuthenticatorActivity

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {

    private val host = Robolectric.buildActivity(FragmentActivity::class.java).create()
    private val activity = host.get()
    private val authentication = AdyenAuthentication(activity).also { host.start().resume() }

    @Before
    fun secureDevice() {
        clearStoredCredentials()
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
    }

    /**
     * The defaults give a valid registration, so each test names only the part it varies.
     */
    private fun register(challenge: String = "Y2hhbGxlbmdl", rpId: String = "example.com", user: User = User("jo", "Jo")) =
        runOnHost(activity) { authentication.register(challenge, rpId, user) }

    @Test
    fun registerReturnsAndStoresTheNewCredential() {
        val first = register(user = User("ann", "Ann")) as AuthenticationResult.RegistrationSuccessful
        val result = register() as AuthenticationResult.RegistrationSuccessful

        val held = SoftwareAuthenticatorActivity.credentials.getValue(result.rawId)
        assertEquals("example.com", held.rpId)
        val clientData = JSONObject(decode(result.clientData))
        assertEquals("webauthn.create", clientData.getString("type"))
        assertEquals("Y2hhbGxlbmdl", clientData.getString("challenge"))
        // The id sits at bytes 86 to 102. The CBOR header takes 31 bytes: the map byte, fmt, none,
        // attStmt, the empty map, the authData key, and 0x59 with a two-byte length. Then come 37
        // bytes of authenticatorData, 16 of AAGUID and 2 of id length: 31 + 37 + 16 + 2 = 86, and
        // the 16-byte id ends at 102.
        assertArrayEquals(
            Base64Codec.decode(result.rawId),
            Base64Codec.decode(result.attestationObject).copyOfRange(86, 102)
        )
        val sdkOutput = JSONObject()
            .put("version", 1).put("device", "android")
            .put("attestationObject", result.attestationObject)
            .put("clientData", result.clientData)
            .put("rpId", "example.com")
        // Compared as strings, so the key order version, device, attestationObject, clientData,
        // rpId must match exactly.
        assertEquals(sdkOutput.toString(), decode(result.sdkOutput))
        assertTrue(runOnHost(activity) { authentication.hasCredential(listOf(result.rawId)) })
        assertTrue(runOnHost(activity) { authentication.hasCredential(listOf(first.rawId)) })
        // Another user's registration leaves the first user's passkey usable.
        assertTrue(
            runOnHost(activity) { authentication.authenticate("AAEC", "example.com", listOf(first.rawId), null) }
                is AuthenticationResult.AuthenticationSuccessful
        )
    }

    @Test
    fun registerFromSdkInputTakesItsChallengeRpIdAndUser() {
        // Registers from sdkInput, optionally with a User argument, and returns the name pair the
        // authenticator stored, after checking that rpId and challenge came from sdkInput.
        fun registeredUser(sdkInput: String, user: User? = null): Pair<String, String> {
            val result = runOnHost(activity) { authentication.register(sdkInput, user) }
            val held = SoftwareAuthenticatorActivity.credentials
                .getValue((result as AuthenticationResult.RegistrationSuccessful).rawId)
            assertEquals("shop.example", held.rpId)
            assertEquals("AAEC", JSONObject(decode(result.clientData)).getString("challenge"))
            return held.user.name to held.user.displayName
        }
        val named = encode("""{"challenge":"AAEC","rpId":"shop.example","user":{"name":"jo","displayName":"Jo"}}""")
        val blank = encode("""{"challenge":"AAEC","rpId":"shop.example","user":{"name":" ","displayName":""}}""")
        val none = encode("""{"challenge":"AAEC","rpId":"shop.example"}""")
        val appUser = "${activity.applicationInfo.loadLabel(activity.packageManager)} User"

        assertEquals("jo" to "Jo", registeredUser(named))
        // A blank name and display name give the same pair as a missing user: the name user-EA5io
        // and the app label followed by User.
        assertEquals("user-EA5io" to appUser, registeredUser(blank))
        assertEquals("user-EA5io" to appUser, registeredUser(none))
        // A User argument takes precedence over the user given in sdkInput.
        assertEquals("ann" to "Ann", registeredUser(named, User("ann", "Ann")))
    }

    @Test
    fun registerErrors() {
        // sdkInput without a challenge fails with a JSONException thrown out of runOnHost, not
        // with an error result.
        assertThrows(JSONException::class.java) {
            runOnHost(activity) { authentication.register(encode("""{"rpId":"example.com"}""")) }
        }

        // The empty rpId reaches the authenticator, which refuses blank ids with SECURITY_ERR,
        // carried back in AuthenticationError.
        val refused = register(rpId = "") as AuthenticationResult.AuthenticationError
        assertEquals(ErrorCode.SECURITY_ERR, refused.authenticationError.errorCode)
        assertEquals(
            AuthenticationResult.Canceled,
            runOnHost(activity, userBacksOut = true) { authentication.register("Y2hhbGxlbmdl", "example.com") }
        )

        val unsecured = Robolectric.buildActivity(FragmentActivity::class.java).create().get()
        val unavailable = AdyenAuthentication(unsecured)
        shadowOf(unsecured.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(false)
        assertEquals(
            AuthenticationResult.Error("Authentication API not available on this device."),
            runOnHost(unsecured) { unavailable.register("Y2hhbGxlbmdl", "example.com") }
        )
        // Nothing was launched: the unavailable device fails before the authenticator is started.
        assertNull(shadowOf(unsecured).lastIntentSenderRequest)
    }
}
