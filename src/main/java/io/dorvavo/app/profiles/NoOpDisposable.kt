package io.dorvavo.app.profiles

import androidx.compose.runtime.DisposableEffectResult

/**
 * Effect result for effects that register nothing needing cleanup.
 */
class NoOpDisposable : DisposableEffectResult {
    override fun dispose() {}
}
