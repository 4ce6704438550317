package com.adyen.authentication

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.lifecycleScope
import app.encoding.Base64Codec
import app.encoding.adyenDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.SystemStandIn

/** Idles the paused main looper until [done]; DataStore work finishes on its own threads. */
fun idleUntil(done: () -> Boolean) {
    repeat(2000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(5)
    }
    throw AssertionError("timed out")
}

/**
 * Runs [call] in [scope] as an app would, lets the stand-in system answer what it launches from
 * [activity] (or back out), and returns its result.
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T> runOnHost(
    activity: ComponentActivity,
    scope: CoroutineScope = activity.lifecycleScope,
    userBacksOut: Boolean = false,
    call: suspend () -> T
): T {
    val before = shadowOf(activity).lastIntentSenderRequest
    val result = scope.async { call() }
    idleUntil { result.isCompleted || shadowOf(activity).lastIntentSenderRequest !== before }
    if (!result.isCompleted) SystemStandIn.answerLastLaunch(activity, userBacksOut)
    idleUntil { result.isCompleted }
    return result.getCompleted()
}

fun decode(base64: String) = String(Base64Codec.decode(base64))

fun encode(json: String): String = Base64Codec.encode(json.toByteArray())

/** The preferencesDataStore delegate keeps one store for the whole test JVM. */
fun clearStoredCredentials() = runBlocking {
    RuntimeEnvironment.getApplication().adyenDataStore.edit { it.clear() }
}
