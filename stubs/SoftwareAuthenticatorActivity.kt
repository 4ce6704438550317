// Stand-in for the device's platform authenticator behind Google Play services: a software
// authenticator that creates EC P-256 credentials, keeps them in memory for this process, and signs
// assertions with them. It answers as Play services does: RESULT_OK with the serialized
// PublicKeyCredential in the "FIDO2_CREDENTIAL_EXTRA" extra.
package stubs

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAssertionResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAttestationResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorErrorResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorResponse
import com.google.android.gms.fido.fido2.api.common.ErrorCode
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredential
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialUserEntity
import org.json.JSONObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec

class SoftwareAuthenticatorActivity : Activity() {

    class Credential(val rpId: String, val keyPair: KeyPair, val user: PublicKeyCredentialUserEntity)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val options = intent.getByteArrayExtra(OPTIONS)!!
        val credential = if (intent.action == CREATE) {
            register(PublicKeyCredentialCreationOptions.deserializeFromBytes(options))
        } else {
            sign(PublicKeyCredentialRequestOptions.deserializeFromBytes(options))
        }
        setResult(RESULT_OK, Intent().putExtra("FIDO2_CREDENTIAL_EXTRA", credential.serializeToBytes()))
        finish()
    }

    private fun register(options: PublicKeyCredentialCreationOptions): PublicKeyCredential {
        val rpId = options.rp.id
        // Only a blank rpId is refused here, while Play services also requires the calling app to
        // be associated with the rpId's domain through Digital Asset Links, which this activity
        // never checks.
        if (rpId.isBlank()) return refuse(ErrorCode.SECURITY_ERR, "The relying party id is not a valid domain.")
        val id = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val keyPair = KeyPairGenerator.getInstance("EC")
            .apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair()
        // A resident credential replaces the one held for the same rpId and user handle.
        credentials.values.removeAll { it.rpId == rpId && it.user.id.contentEquals(options.user.id) }
        credentials[Base64.encodeToString(id, Base64.NO_WRAP)] = Credential(rpId, keyPair, options.user)
        // Attested credential data: an all-zero AAGUID, the id's length and the id, then the
        // public key (X.509 encoded rather than COSE).
        val authData = authenticatorData(rpId, 0x45) + ByteArray(16) +
            byteArrayOf((id.size shr 8).toByte(), id.size.toByte()) + id + keyPair.public.encoded
        // The CBOR map {"fmt": "none", "attStmt": {}, "authData": authData}.
        val attestationObject = byteArrayOf(0xA3.toByte()) + cborText("fmt") + cborText("none") +
            cborText("attStmt") + byteArrayOf(0xA0.toByte()) + cborText("authData") +
            byteArrayOf(0x59, (authData.size shr 8).toByte(), authData.size.toByte()) + authData
        val response = ReflectionHelpers.callConstructor(
            AuthenticatorAttestationResponse::class.java,
            ClassParameter.from(ByteArray::class.java, id),
            ClassParameter.from(ByteArray::class.java, clientData("webauthn.create", options.challenge, rpId)),
            ClassParameter.from(ByteArray::class.java, attestationObject),
            ClassParameter.from(Array<String>::class.java, arrayOf("internal"))
        )
        return credential(id, response)
    }

    private fun sign(options: PublicKeyCredentialRequestOptions): PublicKeyCredential {
        val rpId = options.rpId
        val id = options.allowList.orEmpty().map { it.id }
            .firstOrNull { credentials[Base64.encodeToString(it, Base64.NO_WRAP)]?.rpId == rpId }
            ?: return refuse(ErrorCode.NOT_ALLOWED_ERR, "No credential on this device matches the request.")
        val held = credentials.getValue(Base64.encodeToString(id, Base64.NO_WRAP))
        val clientData = clientData("webauthn.get", options.challenge, rpId)
        val authData = authenticatorData(rpId, 0x05)
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(held.keyPair.private)
            update(authData + sha256(clientData))
            sign()
        }
        val response = ReflectionHelpers.callConstructor(
            AuthenticatorAssertionResponse::class.java,
            ClassParameter.from(ByteArray::class.java, id),
            ClassParameter.from(ByteArray::class.java, clientData),
            ClassParameter.from(ByteArray::class.java, authData),
            ClassParameter.from(ByteArray::class.java, signature),
            ClassParameter.from(ByteArray::class.java, held.user.id)
        )
        return credential(id, response)
    }

    private fun refuse(code: ErrorCode, message: String): PublicKeyCredential {
        val response = ReflectionHelpers.callConstructor(
            AuthenticatorErrorResponse::class.java,
            ClassParameter.from(Int::class.java, code.code),
            ClassParameter.from(String::class.java, message),
            ClassParameter.from(Int::class.java, 0)
        )
        return PublicKeyCredential.Builder().setResponse(response).build()
    }

    private fun credential(id: ByteArray, response: AuthenticatorResponse): PublicKeyCredential =
        PublicKeyCredential.Builder()
            .setId(Base64.encodeToString(id, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
            .setRawId(id)
            .setResponse(response)
            .build()

    /**
     * The origin is built from the rpId, while for an app calling Fido2ApiClient, Play services
     * gives an android:apk-key-hash origin, so this clientData carries an origin a device would
     * not produce.
     */
    private fun clientData(type: String, challenge: ByteArray, rpId: String): ByteArray = JSONObject()
        .put("type", type)
        .put("challenge", Base64.encodeToString(challenge, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
        .put("origin", "https://$rpId")
        .toString().toByteArray()

    /** SHA-256 of the rpId, the flags byte, and a signature counter that stays 0. */
    private fun authenticatorData(rpId: String, flags: Int): ByteArray =
        sha256(rpId.toByteArray()) + byteArrayOf(flags.toByte(), 0, 0, 0, 0)

    private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    private fun cborText(text: String): ByteArray = byteArrayOf((0x60 + text.length).toByte()) + text.toByteArray()

    companion object {
        const val CREATE = "create"
        const val SIGN = "sign"
        const val OPTIONS = "options"

        /** The credentials this stand-in device holds, by Base64 of their id. */
        val credentials = mutableMapOf<String, Credential>()
    }
}
