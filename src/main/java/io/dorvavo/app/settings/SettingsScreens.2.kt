package io.dorvavo.app.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import io.dorvavo.app.components.Field
import io.dorvavo.app.components.Section
import io.dorvavo.app.components.Toggle
import io.dorvavo.app.theme.AppTheme
import io.dorvavo.desktop.service.PlatformKind
import io.dorvavo.desktop.service.localAppContainer

// ─── Подключение ───────────────────────────────────────────────────────────

@Composable
private fun ConnectionPage() {
    val container = localAppContainer.current
    val settings by container.settings.settings.collectAsState()
    val isAndroid = container.platform.kind == PlatformKind.Android

    // Порт нужен текстом: пока пользователь печатает, значение бывает временно неверным
    // (пустое поле или «10»). Храним строку и тихо синкаем в настройки только валидный
    // порт — так не сохранится мусор, но и набор не будет прыгать об ошибку на каждую букву.
    var portText by remember(settings.socksPort) {
        // Keyed on settings.socksPort, so a port saved from elsewhere replaces the draft text,
        // while invalid input that was never saved stays in the field.
        mutableStateOf(settings.socksPort.toString())
    }
    val portValue = portText.toIntOrNull()
    // Any text that is not a number (empty field, letters) gives null, and null is outside the
    // range, so the error shows until a valid port is typed.
    val portError = portValue !in 1024..65534

    // The filter keeps only digits and the take keeps five characters, so the field can never hold
    // a value above 99999 and toIntOrNull cannot overflow.
    Field(
        value = portText,
        onValueChange = { newValue ->
            portText = newValue.filter { it.isDigit() }.take(5)
            portText.toIntOrNull()?.takeIf { it in 1024..65534 }?.let { valid ->
                container.settings.update { it.copy(socksPort = valid) }
            }
        },
        label = "Порт SOCKS5",
        error = if (portError) "Порт от 1024 до 65534" else null,
        keyboardType = KeyboardType.Number,
    )

    // Адреса локальных прокси показываем только для допустимого порта.
    if (portValue in 1024..65534) {
        // The HTTP proxy is shown one port above SOCKS, so the upper limit of 65534 keeps port+1
        // at or below 65535. For example, 1080 gives an HTTP port of 1081.
        Text(
            text = if (isAndroid) {
                "Прокси 127.0.0.1:$portValue работает, когда VPN выключен"
            } else {
                "SOCKS5 127.0.0.1:$portValue, HTTP-прокси 127.0.0.1:${portValue!! + 1}"
            },
            style = AppTheme.type.bodySmall,
            color = AppTheme.colors.textSecondary,
        )
    }
    NextConnectionNote()

    Section {
        Toggle(
            checked = settings.autoConnect,
            onCheckedChange = { checked ->
                container.settings.update { it.copy(autoConnect = checked) }
            },
            label = "Подключаться при запуске",
            hint = "Выбранное подключение, когда DorvaVo открывается",
        )
    }
}

// ─── VPN ───────────────────────────────────────────────────────────────────

@Composable
private fun VpnPage() {
    val container = localAppContainer.current
    val settings by container.settings.settings.collectAsState()
    val platform = container.platform

    // Android: свой блок настроек и подсказка, что происходит с трафиком в выбранном режиме.
    if (platform.kind == PlatformKind.Android) {
        Section {
            SettingsScreenVpnDnsBlock(container, settings)
        }
        // Either hint quotes the saved socksPort rather than the draft text on the connection
        // page, so an unsaved invalid port never shows up here.
        val helper = if (settings.fullTunnel) {
            "Чтобы при обрыве ничего не шло мимо, включите в настройках Android " +
                "«Постоянный VPN» и «Блокировать подключения без VPN»."
        } else {
            "Без VPN работает только прокси SOCKS5 127.0.0.1:${settings.socksPort}: " +
                "через ноду идут лишь приложения, где он указан."
        }
        Text(helper, style = AppTheme.type.bodySmall, color = AppTheme.colors.textSecondary)
        // The early return keeps Android away from the desktop TUN and system proxy controls
        // below.
        return
    }

    // Desktop: TUN — если платформа его поддерживает; системный прокси есть только там,
    // где платформа его поддерживает (Windows).
    if (platform.fullTunnelSupported) {
        // A platform-supplied prompt takes precedence. Only when it is null does the hint fall
        // back to the elevation state.
        val tunReason = platform.fullTunnelPrompt
            ?: if (platform.elevated) "права администратора есть" else "нужны права администратора"
        Section {
            Toggle(
                checked = settings.fullTunnel,
                onCheckedChange = { checked ->
                    container.settings.update { it.copy(fullTunnel = checked) }
                },
                label = "TUN",
                hint = tunReason,
            )
        }
    }
    if (!platform.systemProxySupported) {
        Text(
            text = "Системный прокси есть только в Windows. Укажите SOCKS5 127.0.0.1:${settings.socksPort} " +
                "в нужных программах" +
                (if (platform.fullTunnelSupported) " или включите TUN." else "."),
            style = AppTheme.type.bodySmall,
            color = AppTheme.colors.textSecondary,
        )
        // Without a system proxy, the DNS block and the restore note are not shown, but the TUN
        // toggle above stays visible if it is supported.
        return
    }
    Section {
        SettingsScreenVpnDnsBlock(container, settings)
    }
    Text(
        "Прежние настройки прокси Windows возвращаются при отключении и выходе.",
        style = AppTheme.type.bodySmall,
        color = AppTheme.colors.textSecondary,
    )
}
