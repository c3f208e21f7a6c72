// Stands in for androidx.navigation3.runtime.NavEntryDecorator (navigation3-runtime 1.1), not served for the desktop.
package androidx.navigation3.runtime

import androidx.compose.runtime.Composable

/**
 * Wraps every entry's content ([decorate], which must call `entry.Content()`), and drops what it
 * kept for an entry once that entry has left the back stack ([onPop], given the content key).
 */
open class NavEntryDecorator<T : Any>(
    internal val onPop: (contentKey: Any) -> Unit = {},
    internal val decorate: @Composable (entry: NavEntry<T>) -> Unit,
)
