package io.dorvavo.desktop.model

/**
 * A failure on a PHP web host. [code] is machine-readable ("site_unreachable", "site_not_phpbox",
 * "site_token", "site_token_given", …); the message is its text from [PhpMessages.failure].
 * [candidates] are site folders offered when the given one is not the site.
 */
class PhpHostingException(
    val code: String,
    val detail: String = "",
    val candidates: List<String> = emptyList(),
) : Exception(PhpMessages.failure(code, detail))
