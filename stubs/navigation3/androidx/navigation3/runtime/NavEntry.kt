// Stands in for androidx.navigation3.runtime.NavEntry (navigation3-runtime 1.1), not served for the desktop.
package androidx.navigation3.runtime

import androidx.compose.runtime.Composable

/**
 * One destination of a back stack: its [key], a stable [contentKey] that names the entry's
 * saved state, [metadata] for the scene strategies, and the content drawn for the key.
 */
class NavEntry<T : Any>(
    private val key: T,
    val contentKey: Any = key.toString(),
    val metadata: Map<String, Any> = emptyMap(),
    private val content: @Composable (T) -> Unit,
) {
    /** An entry with the key, content key and metadata of [navEntry] but other [content]. */
    constructor(navEntry: NavEntry<T>, content: @Composable (T) -> Unit) :
        this(navEntry.key, navEntry.contentKey, navEntry.metadata, content)

    /** Draws the content for the key. */
    @Composable
    fun Content() {
        content(key)
    }
}
