package io.dorvavo.app.shell

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import io.dorvavo.app.nav.AppNavigator
import io.dorvavo.app.nav.Section
import io.dorvavo.desktop.service.AppContainer

private class ShellShortcutsUnregister(
    private val navigator: AppNavigator,
    private val onAdd: () -> Unit,
    private val container: AppContainer
) : (KeyEvent) -> Boolean {

    /**
     * Returns true only for handled Ctrl shortcuts so the event stops here; key-ups and all other
     * keys pass on.
     */
    override fun invoke(event: KeyEvent): Boolean {
        // Ищем только нажатия клавиш
        if (event.type != KeyEventType.KeyDown) return false

        // Проверяем, зажата ли Ctrl
        if (event.isCtrlPressed) {
            // Ctrl+1 through Ctrl+4 select Home, Servers, Share and Settings in that order.
            val section = when (event.key) {
                Key.One -> Section.Home
                Key.Two -> Section.Servers
                Key.Three -> Section.Share
                Key.Four -> Section.Settings
                else -> null
            }
            
            if (section != null) {
                navigator.select(section)
                return true
            }
            
            // Ctrl+N opens adding and Ctrl+Enter toggles the connection; both are checked only
            // after the number keys.
            if (event.key == Key.N) {
                onAdd()
                return true
            }
            
            if (event.key == Key.Enter) {
                toggleConnection(container)
                return true
            }
        }
        
        return false
    }
}
