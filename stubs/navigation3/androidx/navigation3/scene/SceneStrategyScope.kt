// Stands in for androidx.navigation3.scene.SceneStrategyScope (navigation3-ui 1.1), not served for the desktop.
package androidx.navigation3.scene

/** What a [SceneStrategy] is given besides the entries: the display's back action. */
open class SceneStrategyScope<T : Any>(val onBack: () -> Unit = {})
