package io.dorvavo.desktop.service

import io.dorvavo.desktop.model.AuthAttempt
import io.dorvavo.desktop.model.DorvaVoId

/** How this build signs in to the DorvaVo account: OIDC code with PKCE through a browser page. */
interface SignInSupport {
    /** The public OIDC client id; blank when sign-in is off in this build. */
    val clientId: String
    val issuer: String get() = DorvaVoId.ISSUER
    fun newAttempt(): AuthAttempt
    /** Starts waiting for the return of the attempt with [state]. */
    suspend fun begin(state: String): SignInWay
    fun openPage(url: String)
}
