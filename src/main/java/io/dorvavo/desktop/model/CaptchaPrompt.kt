package io.dorvavo.desktop.model

/**
 * A page the user has to go through before the connection can carry on: a site's check (captcha),
 * seen from here or through the node ([remote]), or a transport's own page ([own], about
 * [transport], with [reason]). [progress], [error] and [busy] describe the page's state.
 */
data class CaptchaPrompt(
    val own: Boolean = false,
    val remote: Boolean = false,
    val reason: String = "",
    val transport: String = "",
    val progress: String = "",
    val error: String = "",
    val busy: Boolean = false,
)
