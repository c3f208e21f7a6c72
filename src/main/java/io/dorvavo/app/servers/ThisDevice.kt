/*
 * Shows the screen for running this device as an exit node, which other devices use to reach the
 * internet. ThisDeviceScreen wraps ExitNodeBody in a scaffold whose back action calls the
 * navigator. ExitNodeBody collects settings, connection state, profiles and the exit share link
 * from the app container as Compose state, and renders one of three layouts: the running node, a
 * hint when no profile can be shared, or the setup form. Every edit goes through c.settings.update
 * with a copy of the settings, and start and stop go through a ThisDeviceModel that is remembered
 * per container.
 */
package io.dorvavo.app.servers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import io.dorvavo.app.components.Banner
import io.dorvavo.app.components.Collapsible
import io.dorvavo.app.components.ConnectButton
import io.dorvavo.app.components.ConnectLook
import io.dorvavo.app.components.Field
import io.dorvavo.app.components.QrView
import io.dorvavo.app.components.RowItem
import io.dorvavo.app.components.ScreenScaffold
import io.dorvavo.app.components.Section
import io.dorvavo.app.components.Segmented
import io.dorvavo.app.components.ShareLinkActions
import io.dorvavo.app.components.Status
import io.dorvavo.app.components.StatusDot
import io.dorvavo.app.components.Tone
import io.dorvavo.app.shell.LocalNavigator
import io.dorvavo.app.theme.AppTheme
import io.dorvavo.desktop.model.ConnectionMode
import io.dorvavo.desktop.model.ConnectionState
import io.dorvavo.desktop.model.ExitBackend
import io.dorvavo.desktop.model.describe
import io.dorvavo.desktop.model.isActive
import io.dorvavo.desktop.service.PlatformKind
import io.dorvavo.desktop.service.LocalAppContainer

/**
 * «Это устройство» — страница-обёртка над [ExitNodeBody].
 */
@Composable
fun ThisDeviceScreen() {
    val nav = LocalNavigator.current
    ScreenScaffold(title = "Это устройство", onBack = { nav.back() }) {
        ExitNodeBody()
    }
}

/**
 * Тело экрана ноды без скаффолда; шапку даёт [ThisDeviceScreen].
 */
@Composable
fun ExitNodeBody() {
    val c = LocalAppContainer.current
    // The model is keyed on the container, so a different container gets a fresh model, while
    // recompositions reuse the same one.
    val m = remember(c) { ThisDeviceModel(c) }
    val settings by c.settings.settings.collectAsState()
    val state by c.connection.state.collectAsState()
    val profiles by c.profiles.profiles.collectAsState()
    val shareLink by c.connection.exitShareLink.collectAsState()

    // m.choices is read again only when the profiles flow emits a new value, so the list follows
    // profile edits without being rebuilt on every recomposition.
    val choices = remember(profiles) { m.choices }
    // An active connection counts as a running node only in Exit mode. An active client connection
    // in another mode falls through to the setup form and triggers the warning further down.
    val running = settings.mode == ConnectionMode.Exit && state.isActive
    // A stored selectedProfileId that matches no choice, for example after that profile was
    // deleted, falls back to the first choice. The result is null only when choices is empty.
    val chosen = choices.find { it.id == settings.selectedProfileId } ?: choices.firstOrNull()
    val platform = c.platform

    // The running view treats only Connected as fully on. Any other active state shows the busy
    // look on the button and the dot, and the "starting" title.
    if (running) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            ConnectButton(
                when (state) { is ConnectionState.Connected -> ConnectLook.On; else -> ConnectLook.Busy },
                "Остановить ноду",
                onClick = m::stop,
            )
        }
        Section(null) {
            RowItem(
                title = if (state is ConnectionState.Connected) "Нода работает" else "Нода запускается…",
                subtitle = chosen?.name,
                leading = { StatusDot(if (state is ConnectionState.Connected) Status.On else Status.Busy) },
            )
        }
        // Until the connection publishes a share link, a placeholder line stands in for the QR
        // code and share actions.
        shareLink?.let { link ->
            QrView(text = link, platform = platform)
            ShareLinkActions(link)
            Text(
                "По этой ссылке подключится любой. Одновременно работает одно устройство — второе вытеснит первое.",
                color = AppTheme.colors.textSecondary,
                style = AppTheme.type.bodySmall,
            )
        } ?: Text("Ядро готовит ссылку…", color = AppTheme.colors.textSecondary, style = AppTheme.type.bodySmall)
        // Returning here keeps the setup form below from rendering while the node is active.
        return
    }

    Text(
        "Устройство может работать нодой: другие подключаются через него к интернету.",
        color = AppTheme.colors.textSecondary,
        style = AppTheme.type.body,
    )
    // Ошибку запуска показываем только пока режим стоит на [ConnectionMode.Exit].
    (state as? ConnectionState.Failed)
        ?.takeIf { settings.mode == ConnectionMode.Exit }
        ?.let { Banner(it.message, tone = Tone.Danger) }
    // Without an eligible profile, only the intro text, any failure banner and this hint are
    // shown. The start button and the settings are skipped.
    if (choices.isEmpty()) {
        Banner("Нужен профиль со своими транспортами и ключом: добавьте его через ＋", tone = Tone.Info)
        return
    }

    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // chosen is non-null here because the empty case returned above. The let guard makes the
        // click do nothing if that ever changes.
        ConnectButton(ConnectLook.Off, "Запустить ноду", onClick = { chosen?.let(m::start) })
    }

    // The mode check keeps this warning away from a node that is still starting in Exit mode,
    // because that case already returned in the running branch.
    if (state.isActive && settings.mode != ConnectionMode.Exit) {
        Text(
            "Сейчас устройство подключено как клиент: запуск ноды это подключение остановит.",
            color = AppTheme.colors.warning,
            style = AppTheme.type.bodySmall,
        )
    }

    Section("Что раздавать") {
        // Tapping a row stores its id. The highlight follows chosen, so when the stored id is
        // stale the first row appears selected.
        choices.forEach { p ->
            RowItem(
                title = p.name,
                subtitle = p.transport.title,
                onClick = { c.settings.update { it.copy(selectedProfileId = p.id) } },
                selected = p.id == chosen?.id,
            )
        }
    }

    // Выбор режима выхода — только на десктопе с поддержкой L3.
    if (platform.kind == PlatformKind.Desktop && platform.exitL3Supported) {
        Section("Режим") {
            Column(
                Modifier.fillMaxWidth().padding(AppTheme.spacing.l),
                verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.s),
            ) {
                // The options are every ExitBackend entry, and picking one writes it straight into
                // settings.
                Segmented(
                    options = ExitBackend.entries,
                    selected = settings.exitBackend,
                    onSelect = { b -> c.settings.update { it.copy(exitBackend = b) } },
                    label = { it.label },
                )
                // The description depends on both the chosen backend and platform.exitL3Needs, so
                // it is recomputed whenever either changes.
                Text(
                    settings.exitBackend.describe(platform.exitL3Needs),
                    color = AppTheme.colors.textSecondary,
                    style = AppTheme.type.bodySmall,
                )
            }
        }
    }

    // Прямой порт и адрес для клиентов. Порт сохраняем только при значениях 1–65535.
    Section(null) {
        Collapsible("Дополнительно") {
            Column(
                Modifier.fillMaxWidth().padding(AppTheme.spacing.l),
                verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.m),
            ) {
                // The typed text is kept as it is, so the field can be emptied to type a new number.
                var portText by remember { mutableStateOf(settings.exitDirectPort.toString()) }
                // portText is remembered without a key, so it is seeded from settings only once.
                // For example, "8080" is saved, while "", "abc", "0" and "70000" change only the
                // visible text and leave the stored port untouched.
                Field(
                    value = portText,
                    onValueChange = { v -> portText = v; v.toIntOrNull()?.takeIf { it in 1..65535 }?.let { c.settings.update { s -> s.copy(exitDirectPort = it) } } },
                    label = "Порт прямого подключения",
                    keyboardType = KeyboardType.Number,
                )
                // The field reads directly from settings and the value is trimmed before it is
                // stored. Spaces typed at either end therefore vanish as soon as they are entered.
                Field(
                    value = settings.exitShareHost,
                    onValueChange = { v -> c.settings.update { it.copy(exitShareHost = v.trim()) } },
                    label = "Адрес для клиентов",
                    placeholder = "определится сам",
                )
            }
        }
    }
}
