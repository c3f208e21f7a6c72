package io.dorvavo.desktop.service

import io.dorvavo.app.platform.BrowserPage

/**
 * Shows a script's settings page in an embedded browser: [open] loads the [html], reports loading
 * steps through onStep and the values the page submits through onSubmit; [close] releases the page.
 */
interface SettingsPageHost {
    suspend fun open(html: String, onStep: (String) -> Unit, onSubmit: (String) -> Unit): BrowserPage

    fun close(page: BrowserPage)
}
