/*
 * Holds a user's name and display name, either of which may be null.
 */
package app.credential

data class UserObject(
    val name: String?,
    val displayName: String?,
)
