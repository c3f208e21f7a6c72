// Stands in for androidx.navigation3.scene.SinglePaneSceneStrategy (navigation3-ui 1.1), not served for the desktop.
package androidx.navigation3.scene

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.NavEntry

/** Always shows the last entry alone; everything below it is the previous entries. */
class SinglePaneSceneStrategy<T : Any> : SceneStrategy<T> {
    override fun SceneStrategyScope<T>.calculateScene(entries: List<NavEntry<T>>): Scene<T> {
        val top = entries.last()
        val below = entries.dropLast(1)
        return object : Scene<T> {
            override val key: Any = top.contentKey
            override val entries = listOf(top)
            override val previousEntries = below
            override val content: @Composable () -> Unit = { top.Content() }
        }
    }
}
