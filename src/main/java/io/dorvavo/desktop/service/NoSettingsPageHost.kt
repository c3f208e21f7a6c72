/*
 * Settings host for platforms without an embedded browser: open always throws, and close does
 * nothing.
 */
package io.dorvavo.desktop.service

import io.dorvavo.app.platform.BrowserPage

/** Заглушка для платформ без встроенного браузера. */
object NoSettingsPageHost : SettingsPageHost {
    override suspend fun open(html: String, onStep: (String) -> Unit, onSubmit: (String) -> Unit): BrowserPage =
        throw UnsupportedOperationException("На этой платформе нет встроенного браузера")

    override fun close(page: BrowserPage) {}
}
