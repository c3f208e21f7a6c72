/*
 * Maps key-down events to the two callbacks, Ctrl+S to save and Escape to leave, returning true
 * when one ran.
 */
package io.dorvavo.app.profiles

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Profile editor's keyboard handler: Ctrl+S saves, Esc leaves. Returns `false`
 * for any other key event.
 */
class ProfileEditKeyHandler(private val save: () -> Unit, private val leave: () -> Unit) :
        (KeyEvent) -> Boolean {
    /**
     * As a (KeyEvent) -> Boolean, an instance can be passed wherever a key lambda is expected.
     */
    override fun invoke(event: KeyEvent) = handle(event)

    private fun handle(e: KeyEvent): Boolean =
            when {
                // Only KeyDown matches, so save runs once per press; Shift or Alt held as well
                // still matches.
                e.type == KeyEventType.KeyDown && e.isCtrlPressed && e.key == Key.S -> {
                    save().let { true }
                }
                // No modifier check here, so Ctrl+Escape also leaves.
                e.type == KeyEventType.KeyDown && e.key == Key.Escape -> {
                    leave().let { true }
                }
                else -> false
            }
}
