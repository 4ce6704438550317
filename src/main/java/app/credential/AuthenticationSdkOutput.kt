/*
 * Holds the output of an authentication and turns it into a JSON object, adding the version and
 * platform values from ClientInfo under the keys version and device.
 */
package app.credential

import org.json.JSONObject

data class AuthenticationSdkOutput(
    val credentialId: String,
    val assertionObject: String,
    val clientData: String,
    val signature : String,
    val pspReference: String?,
    val relyingPartyId: String,
) : ClientInfo() {
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("version", version)
        json.put("device", platform)
        json.putOpt("assertionObject", assertionObject)
        json.putOpt("credentialId", credentialId)
        json.putOpt("clientData", clientData)
        json.putOpt("signature", signature)
        // putOpt leaves the key out when pspReference is null.
        json.putOpt("pspReference", pspReference)
        json.put("rpId", relyingPartyId)
        return json
    }
}
