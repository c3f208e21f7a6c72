package io.dorvavo.app.account

import androidx.compose.runtime.DisposableEffectResult

/**
 * Compose calls dispose when the effect leaves composition, which closes the watch so nothing
 * outlives the screen.
 */
private class AccountScreenOnDisposeEffect(private val watch: AutoCloseable) : DisposableEffectResult {
    override fun dispose() = watch.close()
}
