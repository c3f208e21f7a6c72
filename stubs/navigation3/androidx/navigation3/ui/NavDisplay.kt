// Stands in for androidx.navigation3.ui.NavDisplay (navigation3-ui 1.1), not served for the desktop.
package androidx.navigation3.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.scene.SceneStrategy
import androidx.navigation3.scene.SceneStrategyScope
import androidx.navigation3.scene.SinglePaneSceneStrategy

/**
 * Draws the scene of the first of [sceneStrategies] that takes [entries] (single pane when none
 * does), without transitions. Only the scene's entries are composed. [onBack] reaches the
 * strategies through their scope; no key is bound to it here (the desktop has no system back).
 */
@Composable
fun <T : Any> NavDisplay(
    entries: List<NavEntry<T>>,
    modifier: Modifier = Modifier,
    sceneStrategies: List<SceneStrategy<T>> = listOf(SinglePaneSceneStrategy()),
    onBack: () -> Unit = {},
) {
    val scope = SceneStrategyScope<T>(onBack)
    val scene = sceneStrategies.firstNotNullOfOrNull { with(it) { scope.calculateScene(entries) } }
        ?: with(SinglePaneSceneStrategy<T>()) { scope.calculateScene(entries) }
    Box(modifier) {
        key(scene::class, scene.key) { scene.content() }
    }
}
