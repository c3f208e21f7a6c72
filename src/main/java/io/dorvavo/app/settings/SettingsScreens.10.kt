package io.dorvavo.app.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import io.dorvavo.app.components.Segmented
import io.dorvavo.app.components.Toggle
import io.dorvavo.desktop.model.AccountKind
import io.dorvavo.desktop.model.AppSettings
import io.dorvavo.desktop.model.AuthStatus
import io.dorvavo.desktop.model.ConnectionState
import io.dorvavo.desktop.model.Profile
import io.dorvavo.desktop.model.UpdateChannel
import io.dorvavo.desktop.model.UpdateState
import io.dorvavo.desktop.service.AppContainer

@Composable
private fun AboutPageToggles(container: AppContainer, s: State<AppSettings>) {
    // Each change goes through settings.update with a copy of the previous value, so only the one
    // field changes and other settings are left as they were.
    Toggle("Проверять обновления автоматически", s.value.autoUpdate,
        { set -> container.settings.update { old -> old.copy(autoUpdate = set) } },
        hint = "Раз в несколько часов. Ставятся только с вашего согласия")
    // The developer-mode toggle is shown only while the mode is on and always renders as on, so
    // from this screen it can only be switched off; once off, it disappears.
    if (s.value.developerMode)
        Toggle("Режим разработчика", on = true, onChange = {
            set -> container.settings.update { old -> old.copy(developerMode = set) }
        })
}

@Composable
private fun androidx.compose.foundation.layout.ColumnScope.AboutPageChannel(
    container: AppContainer, s: State<AppSettings>,
) {
    // Offers every UpdateChannel entry in declaration order, with the current channel selected; a
    // newly added enum constant shows up here without further changes.
    Segmented(UpdateChannel.entries, s.value.updateChannel,
        { c -> container.settings.update { old -> old.copy(updateChannel = c) } },
        label = { c -> c.label },
    )
}

/**
 * Reads state.value inside the calling composable, so that composable recomposes whenever the
 * connection state changes.
 */
private fun nextConnectionNoteState(state: State<out ConnectionState>) = state.value

private fun connectionPageSettings(s: State<AppSettings>) = s.value

private fun connectionPageSetValue(note: MutableState<String>, value: String) { note.value = value }

private fun vpnPageSettings(s: State<AppSettings>) = s.value

private fun servicesPageAuth(s: State<Map<AccountKind, AuthStatus>>) = s.value

private fun servicesPageProfiles(s: State<List<Profile>>) = s.value

private fun servicesPageSettings(s: State<AppSettings>) = s.value

private fun servicesPageSelect(state: MutableState<Pair<AccountKind, String>?>, value: Pair<AccountKind, String>?) {
    state.value = value
}

private fun corePageSettings(s: State<AppSettings>) = s.value

private fun corePageSetFirst(state: MutableState<String>, value: String) { state.value = value }

private fun corePageSetSecond(state: MutableState<String>, value: String) { state.value = value }

private fun lookPageSettings(s: State<AppSettings>) = s.value

private fun experimentalPageSettings(s: State<AppSettings>) = s.value

private fun aboutPageSettings(s: State<AppSettings>) = s.value

private fun aboutPageUpdateState(state: State<out UpdateState>) = state.value
