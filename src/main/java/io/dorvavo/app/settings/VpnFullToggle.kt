package io.dorvavo.app.settings

import io.dorvavo.desktop.service.AppContainer

/**
 * Each toggle value goes straight to setFull with the captured container.
 */
private fun vpnFullToggle(container: AppContainer): (Boolean) -> Unit = { setFull(container, it) }
