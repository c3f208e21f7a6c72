package io.dorvavo.app.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import io.dorvavo.app.servers.serverIdOf
import io.dorvavo.desktop.service.AppContainer
import io.dorvavo.desktop.service.PlatformKind
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/** Whether a destination still exists in [container]: a restored snapshot may
 * point at profiles or servers that have since been removed. */
fun aliveIn(container: AppContainer): (Dest) -> Boolean {
    // Ids and server keys are read once, when the predicate is built; later changes in the
    // container are not seen by the returned function.
    val profileIds = container.profiles.profiles.value.map { it.id }.toSet()
    val serverKeys = container.settings.settings.value.knownServers
        .map { serverIdOf(it) }.toSet()
    return {
        (it.profileId == null || it.profileId in profileIds) &&
            (it.serverId == null || it.serverId in serverKeys)
    }
}

/**
 * The navigator, surviving configuration changes via saved state. On desktop
 * it is restored from settings and written back with a debounce of half a
 * second, so as not to write to disk on every click.
 * On android it is not written to settings.
 */
@Composable
fun rememberAppNavigator(container: AppContainer): AppNavigator {
    val desktop = container.platform.kind == PlatformKind.Desktop
    // Restoring filters the saved stack against the current container.
    val saver = Saver<AppNavigator, String>(
        save = { it.snapshot().encode() },
        restore = { AppNavigator.restore(NavState.decode(it), aliveIn(container)) },
    )
    // The initializer runs only when there is no saved state; after a configuration change the
    // saver's restore is used instead.
    val navigator = rememberSaveable(saver = saver) {
        if (desktop) {
            AppNavigator.restore(
                NavState.decode(container.settings.settings.value.navState),
                aliveIn(container),
            )
        } else {
            AppNavigator()
        }
    }

    // Keyed on the navigator, so the collectors restart only if a different navigator instance is
    // remembered.
    LaunchedEffect(navigator) {
        // Autosave to settings is desktop-only.
        if (desktop) {
            launch {
                snapshotFlow { navigator.snapshot() }
                    .distinctUntilChanged()
                    .debounce(500)
                    .collect { state ->
                        val s = state.encode()
                        // Returning the same object when the encoded state is unchanged leaves
                        // settings untouched.
                        container.settings.update { if (it.navState == s) it else it.copy(navState = s) }
                    }
            }
        }

        // Profile deleted — destinations pointing at it are forgotten.
        launch {
            container.profiles.profiles.collect { list ->
                val ids = list.map { it.id }.toSet()
                navigator.forget { it.profileId != null && it.profileId !in ids }
            }
        }
        // Same for servers no longer among the known ones, keyed by serverIdOf (host:port:user, trimmed).
        container.settings.settings.collect { s ->
            val keys = s.knownServers.map { serverIdOf(it) }.toSet()
            navigator.forget { it.serverId != null && it.serverId !in keys }
        }
    }
    return navigator
}
