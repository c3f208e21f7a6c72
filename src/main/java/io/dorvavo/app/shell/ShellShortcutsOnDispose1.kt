package io.dorvavo.app.shell

import androidx.compose.runtime.DisposableEffectResult

/**
 * No-op result for effects that registered nothing to undo.
 */
class ShellShortcutsOnDispose1 : DisposableEffectResult { override fun dispose() {} }
