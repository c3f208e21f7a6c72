package io.dorvavo.desktop.model

/**
 * A failure on a server or in a node check, with a message for the user. [sudo]: sudo wants or
 * refused its password; [captcha]: a site asked for a captcha; [hostKey]: the server's key
 * fingerprint when it is unknown ([trust]) or differs from the pinned one ([mismatch]).
 */
class NodeWizardException(
    message: String,
    val sudo: Boolean = false,
    val captcha: Boolean = false,
    val hostKey: String? = null,
    val trust: Boolean = false,
    val mismatch: Boolean = false,
) : Exception(message)
