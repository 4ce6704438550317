/*
 * Holds a request's challenge and relying party ID, plus an optional credential list, PSP
 * reference and user.
 */
package app.credential

data class SdkInputObject(
    val challenge: String,
    val relyingPartyId: String,
    val registeredCredentials: List<String>?,
    val pspReference: String?,
    val userObject: UserObject?
)
