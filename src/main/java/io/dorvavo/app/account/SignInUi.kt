/*
 * Sign-in screen states as a sealed set; only Waiting holds a page URL and Failed holds a message.
 */
package io.dorvavo.app.account

sealed interface SignInUi {
    data object Idle : SignInUi
    data object Preparing : SignInUi
    data object Opening : SignInUi
    data class Waiting(val pageUrl: String) : SignInUi
    data object Checking : SignInUi
    data object Expired : SignInUi
    data class Failed(val message: String) : SignInUi
    data object Done : SignInUi
}
