// Stands in for androidx.lifecycle.viewmodel.navigation3.ViewModelStoreNavEntryDecorator and
// rememberViewModelStoreNavEntryDecorator (lifecycle-viewmodel-navigation3 2.10/2.11), not served for the desktop.
package androidx.lifecycle.viewmodel.navigation3

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation3.runtime.NavEntryDecorator

/**
 * Gives each entry its own [ViewModelStore], named by its content key and provided as
 * [LocalViewModelStoreOwner] to the entry's content; the store is cleared when the entry is
 * popped. The stores live in a view model of [viewModelStore], so clearing that clears them all.
 */
class ViewModelStoreNavEntryDecorator<T : Any> private constructor(
    stores: EntryStores,
) : NavEntryDecorator<T>(
    onPop = { contentKey -> stores.stores.remove(contentKey)?.clear() },
    decorate = { entry ->
        val store = stores.stores.getOrPut(entry.contentKey) { ViewModelStore() }
        val owner = remember(store) { object : ViewModelStoreOwner { override val viewModelStore = store } }
        CompositionLocalProvider(LocalViewModelStoreOwner provides owner) { entry.Content() }
    },
) {
    constructor(viewModelStore: ViewModelStore) : this(
        ViewModelProvider.create(viewModelStore, viewModelFactory { initializer { EntryStores() } })
            .get(EntryStores::class),
    )

    /** The per-entry stores, by content key. */
    private class EntryStores : ViewModel() {
        val stores = HashMap<Any, ViewModelStore>()

        override fun onCleared() {
            stores.values.forEach { it.clear() }
            stores.clear()
        }
    }
}

/** A [ViewModelStoreNavEntryDecorator] whose stores live in [viewModelStoreOwner], kept across recompositions. */
@Composable
fun <T : Any> rememberViewModelStoreNavEntryDecorator(
    viewModelStoreOwner: ViewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current) {
        "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
    },
): ViewModelStoreNavEntryDecorator<T> = remember(viewModelStoreOwner) {
    ViewModelStoreNavEntryDecorator(viewModelStoreOwner.viewModelStore)
}
