/*
 * Gives each Context a named Preferences DataStore, created lazily by the preferencesDataStore
 * delegate and visible only within this module.
 */
package app.encoding

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.adyenDataStore: DataStore<Preferences> by preferencesDataStore(name = "AdyenAuthenticationDataStore")
