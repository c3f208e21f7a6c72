package io.dorvavo.app.profiles

import androidx.compose.runtime.DisposableEffectResult

class OffOnDispose(private val off: () -> Unit) : DisposableEffectResult {
    /**
     * Runs the given unregister callback once the effect leaves composition.
     */
    override fun dispose() = off()
}
