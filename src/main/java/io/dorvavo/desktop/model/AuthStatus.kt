/*
 * Models a user's session as a closed set of states; every state except SignedOut and Busy carries
 * a login, which Failed leaves empty unless given.
 */
package io.dorvavo.desktop.model

/**
 * Session status of the signed-in user.
 */
sealed interface AuthStatus {
    data object SignedOut : AuthStatus
    data class NeedsCheck(val login: String) : AuthStatus
    data class Checking(val login: String) : AuthStatus
    data class SignedIn(val login: String, val checkedAt: Long) : AuthStatus
    data class Expired(val login: String) : AuthStatus
    data class Failed(val message: String, val login: String = "") : AuthStatus
    data class Busy(val step: String) : AuthStatus
}
