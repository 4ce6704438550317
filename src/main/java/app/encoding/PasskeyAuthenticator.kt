/*
 * Runs passkey registration and sign-in through the Google Play FIDO2 API and turns each activity
 * result into an AuthenticationResult. A start method checks availability, builds creation or
 * request options, gets a pending intent, and stores rpId (plus pspReference for sign-in) and a
 * fresh CompletableDeferred in instance fields. It then launches the intent and suspends on that
 * deferred. The result callbacks wired by the constructors lead back into the two handle methods,
 * which read those fields, build the result, clear the fields and complete the deferred. Because
 * this state lives in single fields, calls on one instance must not overlap.
 */
package app.encoding

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import app.credential.AuthenticationSdkOutput
import app.credential.CredentialOptionsParser
import app.credential.RegistrationSdkOutput
import com.adyen.authentication.AdyenAuthentication
import com.adyen.authentication.AuthenticationLauncher
import com.adyen.authentication.AuthenticationResult
import com.adyen.authentication.AvailabilityResult
import com.adyen.authentication.model.User
import com.google.android.gms.fido.Fido
import com.google.android.gms.fido.common.Transport
import com.google.android.gms.fido.fido2.Fido2ApiClient
import com.google.android.gms.fido.fido2.api.common.Attachment
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAssertionResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAttestationResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorErrorResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorSelectionCriteria
import com.google.android.gms.fido.fido2.api.common.EC2Algorithm
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredential
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialDescriptor
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialParameters
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRpEntity
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialType
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialUserEntity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import java.security.SecureRandom

/**
 * Each constructor fills the same six fields from a different host. Only the activity and fragment
 * forms register their own activity-result launchers.
 */
class PasskeyAuthenticator {
    private val appContext: Context
    val fido2Client: Fido2ApiClient
    val createLauncher: ActivityResultLauncher<IntentSenderRequest>
    val authenticateLauncher: ActivityResultLauncher<IntentSenderRequest>
    internal val dataStore: DataStore<Preferences>
    private val lifecycleScope: LifecycleCoroutineScope

    /**
     * registerForActivityResult must run before the activity reaches STARTED, so this instance has
     * to be built during or before onCreate.
     */
    constructor(activity: FragmentActivity) {
        appContext = activity.applicationContext
        fido2Client = Fido.getFido2ApiClient(activity.applicationContext)
        createLauncher = activity.registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult(),
            CreateResultAdapter(this)
        )
        authenticateLauncher = activity.registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult(),
            AuthResultAdapter(this)
        )
        dataStore = activity.adyenDataStore
        lifecycleScope = activity.lifecycleScope
    }

    /**
     * requireActivity and requireContext throw IllegalStateException when the fragment is not
     * attached, so the fragment must be attached when this runs.
     */
    constructor(fragment: Fragment) {
        appContext = fragment.requireActivity().applicationContext
        fido2Client = Fido.getFido2ApiClient(fragment.requireActivity().applicationContext)
        createLauncher = fragment.registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult(),
            CreateResultRelay(this)
        )
        authenticateLauncher = fragment.registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult(),
            AuthResultRelay(this)
        )
        dataStore = fragment.requireContext().adyenDataStore
        lifecycleScope = fragment.lifecycleScope
    }

    /**
     * The launchers and lifecycle scope belong to the given AuthenticationLauncher, and this
     * instance only installs its two result callbacks on it.
     */
    constructor(context: Context, authenticationLauncher: AuthenticationLauncher) {
        appContext = context.applicationContext
        fido2Client = Fido.getFido2ApiClient(context)
        createLauncher = authenticationLauncher.createCredentialIntentLauncher
        authenticateLauncher = authenticationLauncher.authenticateCredentialIntentLauncher
        authenticationLauncher.setCreateCredentialResultCallback(CreateResultFunction(this))
        authenticationLauncher.setAuthenticateCredentialResultCallback(AuthResultFunction(this))
        dataStore = context.adyenDataStore
        lifecycleScope = authenticationLauncher.lifecycleCoroutineScope
    }

    /**
     * Created just before each launch and completed by the matching handle method; the suspended
     * start method resumes with whatever value it is completed with.
     */
    internal var pendingResult: CompletableDeferred<AuthenticationResult>? = null

    /**
     * Set by the start methods and set back to null by the handle methods after they read it, so
     * it is non-null only while a flow is in flight.
     */
    var rpId: String? = null
    var pspReference: String? = null

    /**
     * Decodes a Base64-encoded JSON request and starts registration with its challenge, rpId
     * and user details.
     */
    suspend fun startRegistrationFromRequest(sdkInput: String, user: User?): AuthenticationResult {
        // sdkInput is Base64 of a JSON object. Bad Base64 throws IllegalArgumentException and
        // bad JSON throws JSONException, both before any state changes.
        val jsonObject = JSONObject(String(android.util.Base64.decode(sdkInput, android.util.Base64.NO_WRAP)))
        // The parser supplies challenge, rpId and an optional user object. A User passed by the
        // caller wins over the parsed one.
        val parsed = CredentialOptionsParser.parse(jsonObject)
        val challenge = parsed.challenge
        val rpId = parsed.relyingPartyId
        // A parsed user missing a name gets the fixed fallback name, and one missing a display
        // name gets defaultUserName(). With no caller user and no parsed user this stays null, and
        // startRegistration applies the same fallbacks.
        val resolvedUser = user ?: parsed.userObject?.let { User(it.name ?: "user-EA5io", it.displayName ?: defaultUserName()) }
        return startRegistration(challenge, rpId, resolvedUser)
    }

    /**
     * Suspends until handleCreateCredentialResult completes pendingResult. If the API is
     * unavailable it returns an Error without touching any state.
     */
    suspend fun startRegistration(challenge: String, rpId: String, user: User?): AuthenticationResult {
        Log.d(logTag, "register - $rpId")
        if (availabilityChecker.checkAvailability(fido2Client, null) is AvailabilityResult.Unavailable) {
            return AuthenticationResult.Error("Authentication API not available on this device.")
        }
        // handleCreateCredentialResult reads rpId through requireNotNull, so it must be set before
        // the launcher fires.
        this.rpId = rpId
        val relyingPartyIdentity = PublicKeyCredentialRpEntity(rpId, "Adyen Authentication", null)
        // A new 32-byte random user ID is drawn for every registration, so two registrations for
        // the same name still get distinct user handles. The icon is an empty string.
        val credUser = PublicKeyCredentialUserEntity(
            ByteArray(32).also { SecureRandom().nextBytes(it) },
            user?.name ?: "user-EA5io",
            "",
            user?.displayName ?: defaultUserName()
        )
        // ES256 is the only algorithm offered, so an authenticator that cannot do it cannot
        // register.
        val params = PublicKeyCredentialParameters(
            PublicKeyCredentialType.PUBLIC_KEY.toString(),
            EC2Algorithm.ES256.algoValue
        )
        // Requiring a resident key on a platform authenticator asks for a discoverable credential
        // kept on the device's built-in authenticator.
        val authCriteria = AuthenticatorSelectionCriteria.Builder()
            .setRequireResidentKey(true)
            .setAttachment(Attachment.PLATFORM)
            .build()
        val creationOptions = PublicKeyCredentialCreationOptions.Builder()
            .setRp(relyingPartyIdentity)
            .setUser(credUser)
            .setChallenge(Base64Codec.decode(challenge))
            .setParameters(listOf(params))
            .setAuthenticatorSelection(authCriteria)
            .build()
        // The Task await rethrows the Play services failure as an exception, so a failed intent
        // request ends here before pendingResult is replaced.
        val request = fido2Client.getRegisterPendingIntent(creationOptions).await()
        pendingResult = CompletableDeferred()
        createLauncher.launch(IntentSenderRequest.Builder(request).build())
        return pendingResult?.await() ?: AuthenticationResult.Error("Deferred result is null")
    }

    /**
     * Decodes a Base64-encoded JSON request and starts authentication with its challenge, rpId,
     * pspReference and credentials.
     */
    suspend fun startAuthenticationFromRequest(sdkInput: String): AuthenticationResult {
        val jsonObject = JSONObject(String(android.util.Base64.decode(sdkInput, android.util.Base64.NO_WRAP)))
        val parsed = CredentialOptionsParser.parse(jsonObject)
        val challenge = parsed.challenge
        val rpId = parsed.relyingPartyId
        val credentials = parsed.registeredCredentials ?: emptyList()
        // pspReference ends up in AuthenticationSdkOutput.
        return startAuthentication(challenge, rpId, credentials, parsed.pspReference)
    }

    /**
     * creates the request for logging in a user with an existing WebAuthn credential
     * @param challenge the unique Base64 encoded challenge string
     * @param rpId the string id of the relying party server
     * @param credentials a list of registered credential strings identifying the user
     */
    suspend fun startAuthentication(
        challenge: String,
        rpId: String,
        credentials: List<String>,
        pspReference: String?
    ): AuthenticationResult {
        Log.d(logTag, "authenticate")
        if (availabilityChecker.checkAvailability(fido2Client, null) is AvailabilityResult.Unavailable) {
            return AuthenticationResult.Error("Authentication API not available on this device.")
        }
        // Only IDs this device has stored reach the allow list. Any others are dropped here rather
        // than offered to the authenticator.
        val matchedCreds = findStoredCredentials(credentials)
            ?: return AuthenticationResult.Error("No matching credentials available on this device.")
        val options =
            PublicKeyCredentialRequestOptions.Builder()
                .setChallenge(Base64Codec.decode(challenge))
                .setAllowList(toCredentialDescriptors(matchedCreds))
                .setRpId(rpId)
                .setTimeoutSeconds(1800.0)
                .build()
        val request = fido2Client.getSignPendingIntent(options).await()
        // These are set only after the pending intent is obtained, for
        // handleAuthenticateCredentialResult to read.
        this.pspReference = pspReference
        this.rpId = rpId
        pendingResult = CompletableDeferred()
        authenticateLauncher.launch(IntentSenderRequest.Builder(request).build())

        return pendingResult?.await() ?: AuthenticationResult.Error("Deferred result is null")
    }

    /**
     * Returns null rather than an empty list when nothing matches, which is what lets
     * startAuthentication use the elvis to return early.
     */
    suspend fun findStoredCredentials(credentials: List<String>): List<String>? {
        // first() reads one snapshot of the preferences. A missing "credentials" key counts as an
        // empty set.
        val storedCredentials = dataStore.data.first()[stringSetPreferencesKey("credentials")] ?: setOf()
        // The result keeps the order of the request list and drops duplicates. For example,
        // credentials ["b","a","b"] with stored {"a","b","c"} gives ["b","a"].
        val foundCredentials = credentials.intersect(storedCredentials).toList()
        return if (foundCredentials.isEmpty()) null else foundCredentials
    }

    /**
     * Maps a registration result to an AuthenticationResult, clears rpId and hands completion to
     * CompleteDeferredLambda. On success it also passes the job that runs StoreCredentialLambda.
     */
    fun handleCreateCredentialResult(result: ActivityResult) {
        Log.d(logTag, "handleCreateCredentialResult")
        val data = result.data
        val credBytes = data?.getByteArrayExtra("FIDO2_CREDENTIAL_EXTRA")
        var saveJob: Job? = null
        // Branch order matters: a non-OK result code is reported as Canceled before any bytes are
        // read, and missing bytes are reported before deserialization is attempted.
        val authResult = when {
            result.resultCode != Activity.RESULT_OK -> {
                Log.e(logTag, "canceled")
                AuthenticationResult.Canceled
            }

            credBytes == null -> {
                Log.e(logTag, "credential_error")
                AuthenticationResult.Error("Credential Error")
            }

            else -> {
                val credential = PublicKeyCredential.deserializeFromBytes(credBytes)
                val response = credential.response
                when {
                    response is AuthenticatorErrorResponse -> {
                        Log.e(
                            logTag,
                            "AuthenticatorErrorResponse - ${response.errorCode}: ${response.errorMessage}"
                        )
                        AuthenticationResult.AuthenticationError(response)
                    }

                    credential.rawId == null -> {
                        val message = "Illegal State: PublicKeyCredential RawId is not present"
                        Log.e(logTag, message)
                        AuthenticationResult.Error(message)
                    }

                    else -> {
                        Log.d(logTag, "registerResponse")
                        val credentialId = Base64Codec.encode(credential.rawId)
                        val registerResponse = response as AuthenticatorAttestationResponse
                        // handleCreateCredentialResult is not suspending, so the save runs in
                        // lifecycleScope. Its job is kept so completion can wait for it.
                        saveJob = lifecycleScope.launch {
                            // The credential ID is Base64Codec text of rawId, the same form that
                            // findStoredCredentials later compares.
                            StoreCredentialLambda(this@PasskeyAuthenticator, credentialId)()
                        }
                        val clientData = Base64Codec.encode(registerResponse.clientDataJSON)
                        val attestationObject = Base64Codec.encode(registerResponse.attestationObject)
                        // requireNotNull throws IllegalArgumentException if rpId is null, for
                        // example when a result arrives without startRegistration having set it.
                        val resultOutput = RegistrationSdkOutput(attestationObject, clientData, requireNotNull(rpId))
                        // sdkOutput carries Base64 of the JSON, not the raw JSON.
                        val resultinbase64 = Base64Codec.encodeJson(resultOutput.toJson())
                        AuthenticationResult.RegistrationSuccessful(
                            rawId = credentialId,
                            clientData = resultOutput.clientData,
                            attestationObject = resultOutput.attestationObject,
                            sdkOutput = resultinbase64
                        )
                    }
                }
            }
        }
        // Cleared only after the when, because the success branch above still reads rpId.
        rpId = null
        // saveJob stays null on every non-success branch, so in that case CompleteDeferredLambda
        // is given no save to wait on.
        lifecycleScope.launch {
            CompleteDeferredLambda(saveJob, this@PasskeyAuthenticator, authResult)()
        }
    }

    /**
     * Maps a sign-in result to an AuthenticationResult and completes pendingResult directly, with
     * no DataStore write involved.
     */
    fun handleAuthenticateCredentialResult(result: ActivityResult) {
        Log.d(logTag, "handleAuthenticateCredentialResult")
        val data = result.data
        val credBytes = data?.getByteArrayExtra("FIDO2_CREDENTIAL_EXTRA")
        val authResult = when {
            result.resultCode != Activity.RESULT_OK -> {
                Log.e(logTag, "canceled")
                AuthenticationResult.Canceled
            }
            credBytes == null -> {
                Log.e(logTag, "credential_error")
                AuthenticationResult.Error("Credential Error")
            }
            else -> {
                val credential = PublicKeyCredential.deserializeFromBytes(credBytes)
                when {
                    credential.response is AuthenticatorErrorResponse -> {
                        val error = credential.response as AuthenticatorErrorResponse
                        Log.e(logTag, "ERROR: ${error.errorMessage}")
                        AuthenticationResult.AuthenticationError(error)
                    }
                    credential.rawId == null -> {
                        val message = "Illegal State: PublicKeyCredential RawId is not present"
                        Log.e(logTag, message)
                        AuthenticationResult.Error(message)
                    }
                    else -> {
                        Log.d(logTag, "authenticate response")
                        // The cast relies on a non-error response to a sign request being an
                        // assertion response.
                        val response = credential.response as AuthenticatorAssertionResponse
                        val credentialId = Base64Codec.encode(credential.rawId)
                        val clientDataJson = Base64Codec.encode(response.clientDataJSON)
                        val authenticatorData = Base64Codec.encode(response.authenticatorData)
                        val signature = Base64Codec.encode(response.signature)
                        // The authenticator data is carried in the assertionObject field of the
                        // output.
                        val resultOutput = AuthenticationSdkOutput(
                            credentialId = credentialId,
                            assertionObject = authenticatorData,
                            clientData = clientDataJson,
                            signature = signature,
                            pspReference = pspReference,
                            relyingPartyId = requireNotNull(rpId)
                        )
                        val resultinbase64 = Base64Codec.encodeJson(resultOutput.toJson())
                        AuthenticationResult.AuthenticationSuccessful(
                            credentialId = resultOutput.credentialId,
                            clientData = resultOutput.clientData,
                            authenticatorData = resultOutput.assertionObject,
                            signature = resultOutput.signature,
                            userHandle = response.userHandle?.let { Base64Codec.encode(it) },
                            sdkOutput = resultinbase64
                        )
                    }
                }
            }
        }
        // Both fields are cleared after the result is built, because the success branch reads
        // them.
        pspReference = null
        rpId = null
        // complete returns a Boolean, so the log runs only when pendingResult itself is null.
        pendingResult?.complete(authResult) ?: Log.e(logTag, "NO DEFERRED on handleCreateCredentialResult")
    }

    /**
     * Fallback display name built from the hosting app's label.
     */
    private fun defaultUserName(): String {
        // Any failure while loading the label becomes an empty string, which then falls back to
        // the fixed word below.
        val appLabel = runCatching {
            appContext.applicationInfo.loadLabel(appContext.packageManager).toString()
        }.getOrDefault("")
        // A label "Shop" gives "Shop User". An empty or blank label gives "Passkey User".
        return "${appLabel.ifBlank { "Passkey" }} User"
    }
    companion object {
        /**
         * Held in the companion, so every PasskeyAuthenticator instance shares one checker.
         */
        internal val availabilityChecker = CredentialChecker()
        internal val logTag = AdyenAuthentication::class.java.simpleName

        /**
         * Decodes each Base64 credential ID into a public-key descriptor that lists only the
         * internal transport.
         */
        private fun toCredentialDescriptors(credentials: List<String>): ArrayList<PublicKeyCredentialDescriptor> {
            val credentialDescriptors: ArrayList<PublicKeyCredentialDescriptor> = ArrayList()
            // INTERNAL matches the platform attachment used at registration, pointing the platform
            // at its built-in authenticator.
            val transports = listOf(Transport.INTERNAL)
            credentials.forEach { credential ->
                try {
                    credentialDescriptors.add(
                        PublicKeyCredentialDescriptor(
                            PublicKeyCredentialType.PUBLIC_KEY.toString(),
                            Base64Codec.decode(credential),
                            transports
                        )
                    )
                } catch (e: IllegalArgumentException) {
                    Log.e(logTag, "ID: $credential is not base-64")
                }
            }
            // Reports how many descriptors survived decoding, which can be fewer than the IDs
            // passed in.
            Log.e(logTag, "credentials list - ${credentialDescriptors.size}")
            return credentialDescriptors
        }
    }
}
