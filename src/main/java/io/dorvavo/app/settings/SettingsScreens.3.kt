package io.dorvavo.app.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import io.dorvavo.app.components.Toggle
import io.dorvavo.app.components.ValueRow
import io.dorvavo.desktop.model.AppSettings
import io.dorvavo.desktop.model.ConnectionState
import io.dorvavo.desktop.model.isActive
import io.dorvavo.desktop.model.profile
import io.dorvavo.desktop.service.AppContainer

/**
 * Saves the tunnel mode first, so that a reconnect picks up the new value; when no session is
 * active only the setting changes.
 */
private fun fullTunnelToggle(container: AppContainer): (Boolean) -> Unit = { full: Boolean ->
    container.settings.update { it.copy(fullTunnel = full) }
    // Reconnect an active session so the new tunnel mode takes effect
    val value: ConnectionState = container.connection.state.value
    if (value.isActive) {
        // An active state without a profile has nothing to reconnect to, so it is skipped rather
        // than failing.
        val profile = value.profile
        if (profile != null) {
            container.connection.connect(profile)
        }
    }
}

@Composable
private fun vpnFullTunnelToggle(
    container: AppContainer,
    state: State<AppSettings>,
) {
    Toggle(
        title = "VPN: весь трафик телефона",
        checked = vpnSettings(state).fullTunnel,
        onCheckedChange = remember(container) { fullTunnelToggle(container) },
        subtitle = "Android спросит разрешение при первом подключении",
    )
}

@Composable
private fun vpnTunToggle(
    container: AppContainer,
    vpnNote: String,
    state: State<AppSettings>,
) {
    Toggle(
        title = "Весь трафик компьютера (TUN)",
        checked = vpnSettings(state).fullTunnel,
        onCheckedChange = remember(container) { fullTunnelToggle(container) },
        subtitle = "Программы, игры и UDP идут через ноду; $vpnNote",
    )
}

@Composable
private fun vpnSystemProxy(
    container: AppContainer,
    state: State<AppSettings>,
) {
    // The switch is disabled while full tunnel is on, because the tunnel then carries all traffic.
    Toggle(
        title = "Системный прокси",
        checked = vpnSettings(state).systemProxy,
        onCheckedChange = remember(container) { { enabled: Boolean -> container.settings.update { it.copy(systemProxy = enabled) } } },
        subtitle = "Пока DorvaVo подключён, Windows направляет программы на его HTTP-прокси",
        enabled = !vpnSettings(state).fullTunnel,
    )
    ValueRow("Адрес", "127.0.0.1:${vpnSettings(state).socksPort + 1}", copyable = true)
    ValueRow(
        "Исключения",
        "localhost, 127.*, 10.*, 192.168.*",
    )
}
