/*
 * Holds the output of a registration and serializes it to a JSON object with version, device,
 * attestationObject, clientData and rpId keys.
 */
package app.credential

import org.json.JSONObject

data class RegistrationSdkOutput(
    val attestationObject: String,
    val clientData: String,
    val relyingPartyId: String,
) : ClientInfo() {

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("version", version)
        // The key is device, but its value comes from platform.
        json.put("device", platform)
        json.putOpt("attestationObject", attestationObject)
        json.putOpt("clientData", clientData)
        json.put("rpId", relyingPartyId)
        return json
    }
}
