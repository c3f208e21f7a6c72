// Stands in for androidx.navigation3.runtime.SaveableStateHolderNavEntryDecorator and
// rememberSaveableStateHolderNavEntryDecorator (navigation3-runtime 1.1), not served for the desktop.
package androidx.navigation3.runtime

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveableStateHolder

/**
 * Gives each entry its own saveable state, named by its content key: kept while the entry is on
 * the back stack (also while it is not shown), removed when it is popped.
 */
class SaveableStateHolderNavEntryDecorator<T : Any>(
    saveableStateHolder: SaveableStateHolder,
) : NavEntryDecorator<T>(
    onPop = { contentKey -> saveableStateHolder.removeState(contentKey) },
    decorate = { entry -> saveableStateHolder.SaveableStateProvider(entry.contentKey) { entry.Content() } },
)

/** A [SaveableStateHolderNavEntryDecorator] over [saveableStateHolder], kept across recompositions. */
@Composable
fun <T : Any> rememberSaveableStateHolderNavEntryDecorator(
    saveableStateHolder: SaveableStateHolder = rememberSaveableStateHolder(),
): SaveableStateHolderNavEntryDecorator<T> = remember(saveableStateHolder) {
    SaveableStateHolderNavEntryDecorator(saveableStateHolder)
}
