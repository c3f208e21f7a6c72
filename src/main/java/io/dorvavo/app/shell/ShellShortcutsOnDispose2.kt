package io.dorvavo.app.shell

import androidx.compose.runtime.DisposableEffectResult

/**
 * Calls the given unregister callback when the effect is disposed.
 */
class ShellShortcutsOnDispose2(private val unregister: () -> Unit) : DisposableEffectResult { override fun dispose() { unregister() } }
