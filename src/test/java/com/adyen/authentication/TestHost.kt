package com.adyen.authentication

import android.os.Looper
import android.util.Base64
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import org.robolectric.Shadows.shadowOf

/** Idles the paused main looper until [done]; DataStore work finishes on its own threads. */
fun idleUntil(done: () -> Boolean) {
    repeat(2000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(5)
    }
    throw AssertionError("timed out")
}

@OptIn(ExperimentalCoroutinesApi::class)
fun <T> Deferred<T>.result(): T {
    idleUntil { isCompleted }
    return getCompleted()
}

fun decode(base64: String) = String(Base64.decode(base64, Base64.NO_WRAP))
