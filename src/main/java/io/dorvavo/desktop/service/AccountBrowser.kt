package io.dorvavo.desktop.service

import io.dorvavo.app.platform.BrowserPage
import io.dorvavo.desktop.model.AccountKind
import kotlinx.coroutines.flow.StateFlow

/** The browser page a third-party account is signed in through, with its cookies. */
interface AccountBrowser {
    /** The open page; null when there is none. */
    val page: StateFlow<BrowserPage?>
    /** The page's address; "" when there is none. */
    val url: String
    val history: List<String>
    val loading: Boolean
    /** True when no page is open. */
    val closed: Boolean
    /** Closes any page, puts [cookies] in place for [kind] and opens [url]. */
    suspend fun open(kind: AccountKind, url: String, cookies: Map<String, String>, onStep: (String) -> Unit)
    fun load(url: String)
    /** Runs [script] in the page and returns its result; throws when no page is open. */
    suspend fun evaluate(script: String): String
    /** The session cookies of [kind] the page holds now. */
    suspend fun cookies(kind: AccountKind): Map<String, String>
    /**
     * Called from finally blocks and from cancel, also when no page is open, so it must then do
     * nothing.
     */
    fun close()
}
