/*
 * Answers two passkey questions. The first is whether the device offers a user-verifying platform
 * authenticator, reported as Base64Codec-encoded JSON. The second is whether any credential ID
 * from a Base64 JSON request appears among the IDs saved in a preferences store.
 */
package app.encoding

import android.util.Base64
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.adyen.authentication.AvailabilityResult
import com.google.android.gms.fido.fido2.Fido2ApiClient
import app.credential.CredentialOptionsParser
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import kotlin.text.Charsets

class CredentialChecker {
    suspend fun checkAvailability(client: Fido2ApiClient, rpId: String?): AvailabilityResult {
        // Awaiting the Play Services task throws if the task fails, so the exception leaves this
        // method.
        val isAvailable = client.isUserVerifyingPlatformAuthenticatorAvailable().await()
        if (isAvailable) {
            val response = JSONObject()
            response.put("version", 1)
            response.put("device", "android")
            // The "rpId" key is written only for a non-null, non-empty rpId, else it is omitted.
            rpId?.let {
                if (rpId.isNotEmpty()) {
                    response.put("rpId", rpId)
                }
            }
            val encodedResponse = Base64Codec.encodeJson(response)
            return AvailabilityResult.Available(encodedResponse)
        }
        return AvailabilityResult.Unavailable
    }

    suspend fun hasCredential(store: DataStore<Preferences>, sdkInput: String): Boolean {
        // Malformed Base64 or JSON input throws here rather than returning false.
        val requestJsonDecoded = String(Base64.decode(sdkInput, Base64.NO_WRAP), Charsets.UTF_8)
        val options = JSONObject(requestJsonDecoded)
        val parsed = CredentialOptionsParser.parse(options)
        // A request without registered credentials yields an empty list, so the answer is false.
        val credentialIds = parsed.registeredCredentials ?: emptyList()
        return hasCredential(store, credentialIds)
    }

    suspend fun hasCredential(
        dataStore: DataStore<Preferences>,
        ids: List<String>,
    ): Boolean {
        Log.d(PasskeyAuthenticator.logTag, "hasCredential")
        val key = stringSetPreferencesKey("credentials")
        val snapshot = dataStore.data.first()
        val all = snapshot[key] ?: emptySet()
        // True if any requested ID is stored. For example, ids [a, b] with stored {b} gives true,
        // while an empty ids list gives false.
        return ids.any { all.contains(it) }
    }
}
