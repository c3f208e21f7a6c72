package io.dorvavo.app.platform

import androidx.compose.ui.input.key.KeyEvent

/**
 * Горячие клавиши: обработчики опрашиваются от последнего зарегистрированного
 * к первому; первый, вернувший true, перехватывает клавишу.
 */
class Shortcuts {
    private val handlers = mutableListOf<(KeyEvent) -> Boolean>()

    fun register(handler: (KeyEvent) -> Boolean): () -> Unit {
        // Registering the same lambda twice adds two entries; each returned unregister removes one
        // occurrence.
        handlers.add(handler)
        return { handlers.remove(handler) }
    }

    /** true — клавиша перехвачена (остальные обработчики не вызываются). */
    fun handle(event: KeyEvent): Boolean {
        // Iterating in reverse gives the most recently registered handler first refusal.
        for (handler in handlers.asReversed()) {
            // Stops at the first true, so earlier handlers never see an intercepted key.
            if (handler(event)) return true
        }
        return false
    }
}
