/*
 * Adds one credential ID to the string set under the credentials key in the authenticator's
 * DataStore, the set that CredentialChecker reads.
 */
package app.encoding

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey

class StoreCredentialLambda(private val handler: PasskeyAuthenticator, private val credentialId: String) {
    suspend operator fun invoke() {
        val key = stringSetPreferencesKey("credentials")
        handler.dataStore.edit { prefs ->
            val current = prefs[key] ?: emptySet()
            // Set union keeps the IDs unique, so storing an ID that is already there changes
            // nothing.
            prefs[key] = current + credentialId
        }
    }
}
