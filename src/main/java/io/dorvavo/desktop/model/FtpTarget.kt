package io.dorvavo.desktop.model

/**
 * The FTP login of a web host and the site [folder] on it, the [site]'s address. [security] is "auto"
 * (encrypted) or "none" (plain FTP allowed: the password goes in clear text).
 */
data class FtpTarget(
    val host: String,
    val port: Int,
    val user: String,
    val password: String,
    val security: String,
    val folder: String,
    val site: String = "",
)
