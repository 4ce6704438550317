/*
 * Holds a user's name and display name, with @Keep preventing code shrinking from removing it.
 */
package com.adyen.authentication.model

import androidx.annotation.Keep

@Keep
data class User(
    val name: String,
    val displayName: String
)
