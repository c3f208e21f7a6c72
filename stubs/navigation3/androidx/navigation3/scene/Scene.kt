// Stands in for androidx.navigation3.scene.Scene (navigation3-ui 1.1), not served for the desktop.
package androidx.navigation3.scene

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.NavEntry

/**
 * What the display draws for the top of the back stack: one or more [entries] drawn by
 * [content]. A scene is told apart by its class and [key]; [previousEntries] is what the back
 * stack would be after going back.
 */
interface Scene<T : Any> {
    val key: Any
    val entries: List<NavEntry<T>>
    val previousEntries: List<NavEntry<T>>
    val metadata: Map<String, Any> get() = emptyMap()
    val content: @Composable () -> Unit
}
