package io.dorvavo.desktop.service

/** One sign-in attempt waiting for the identity provider to send the browser back. */
interface SignInWay {
    /** The `redirect_uri` the page returns to. */
    val redirectUri: String
    /** The next return link that reached the app. */
    suspend fun await(): String
    fun close()
}
