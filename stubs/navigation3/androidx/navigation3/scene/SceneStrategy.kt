// Stands in for androidx.navigation3.scene.SceneStrategy (navigation3-ui 1.1), not served for the desktop.
package androidx.navigation3.scene

import androidx.navigation3.runtime.NavEntry

/** Builds a [Scene] for the back stack's [entries], or null to leave them to the next strategy. */
fun interface SceneStrategy<T : Any> {
    fun SceneStrategyScope<T>.calculateScene(entries: List<NavEntry<T>>): Scene<T>?
}
