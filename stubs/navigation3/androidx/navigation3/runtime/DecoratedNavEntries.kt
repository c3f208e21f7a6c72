// Stands in for androidx.navigation3.runtime.rememberDecoratedNavEntries (navigation3-runtime 1.1), not served for the desktop.
package androidx.navigation3.runtime

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember

/**
 * The entries of [backStack], each wrapped by [entryDecorators] (the first one outermost).
 * Content keys that were here at the last composition and are gone now are handed to every
 * decorator's onPop (the innermost first), after the composition that dropped them.
 */
@Composable
fun <T : Any> rememberDecoratedNavEntries(
    backStack: List<T>,
    entryDecorators: List<NavEntryDecorator<T>> = listOf(rememberSaveableStateHolderNavEntryDecorator()),
    entryProvider: (key: T) -> NavEntry<T>,
): List<NavEntry<T>> {
    val entries = backStack.map(entryProvider)
    val keys = entries.mapTo(HashSet()) { it.contentKey }
    val previous = remember { HashSet<Any>() }
    SideEffect {
        for (gone in previous - keys) entryDecorators.asReversed().forEach { it.onPop(gone) }
        previous.clear()
        previous.addAll(keys)
    }
    return entries.map { entry ->
        entryDecorators.foldRight(entry) { decorator, inner -> NavEntry<T>(inner) { decorator.decorate(inner) } }
    }
}
