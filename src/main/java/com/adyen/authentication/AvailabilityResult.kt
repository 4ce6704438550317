/*
 * Reports whether authentication is available, and only Available carries sdkOutput.
 */
package com.adyen.authentication

import androidx.annotation.Keep

@Keep
sealed class AvailabilityResult {

    @Keep
    object Unavailable : AvailabilityResult()

    @Keep
    data class Available(val sdkOutput: String) : AvailabilityResult()

    /**
     * True just for Available.
     */
    val isAvailable: Boolean
        get() = this is Available
}
