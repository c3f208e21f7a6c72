package io.dorvavo.app.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.viewmodel.compose.viewModel
import io.dorvavo.app.servers.ServerLink
import kotlinx.coroutines.CoroutineScope

/** Экранная модель в текущем ViewModelStoreOwner, по ключу из имени её типа. */
@Composable
inline fun <reified T> rememberScreenModel(noinline make: (CoroutineScope) -> T): T {
    // The key comes from the type name, so models of one type share a single instance per owner,
    // and make runs only when that instance is first created.
    val key = "screen-model:" + (T::class.qualifiedName ?: T::class.simpleName)
    return viewModel(key = key) { ScopedModel(make) }.value
}

/** Открыватель добавления; по умолчанию ничего не делает. */
val LocalOpenAdd = staticCompositionLocalOf<() -> Unit> { {} }

/** Связь с сервером; без поставщика чтение падает. */
val LocalServerLink = staticCompositionLocalOf<ServerLink> { error("ServerLink is not provided") }
