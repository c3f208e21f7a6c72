package io.dorvavo.app.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.dorvavo.app.components.Banner
import io.dorvavo.app.components.ConnectButton
import io.dorvavo.app.components.ConnectLook
import io.dorvavo.app.components.IconAction
import io.dorvavo.app.components.LocalToaster
import io.dorvavo.app.components.PrimaryButton
import io.dorvavo.app.components.RowItem
import io.dorvavo.app.components.ScreenScaffold
import io.dorvavo.app.components.Section
import io.dorvavo.app.components.Status
import io.dorvavo.app.components.StatusDot
import io.dorvavo.app.components.Toggle
import io.dorvavo.app.components.Tone
import io.dorvavo.app.nav.Dest
import io.dorvavo.app.shell.LocalNavigator
import io.dorvavo.app.shell.LocalOpenAdd
import io.dorvavo.app.theme.AppTheme
import io.dorvavo.desktop.model.ConnectionMode
import io.dorvavo.desktop.model.ConnectionState
import io.dorvavo.desktop.model.ExitAddress
import io.dorvavo.desktop.model.isActive
import io.dorvavo.desktop.model.profile
import io.dorvavo.desktop.service.LocalAppContainer
import kotlinx.coroutines.launch

/** The key that starts or stops the connection from anywhere (see the shell's shortcuts). */
private const val CONNECT_SHORTCUT = "Ctrl+Enter"

/**
 * «Главная»: большая кнопка подключения, строка состояния, баннер, внешний адрес,
 * переключатели «весь трафик» / системный прокси и список профилей.
 */
@Composable
fun HomeRoot() {
    val container = LocalAppContainer.current
    val navigator = LocalNavigator.current
    val toaster = LocalToaster.current
    val openAdd = LocalOpenAdd.current
    val scope = rememberCoroutineScope()
    // The model lives as long as this container. Another container gets a new model.
    val model = remember(container) { HomeModel(container) }
    val platform = container.platform
    val connection = container.connection

    // Each collected flow recomposes the screen when its value changes.
    val profiles by container.profiles.profiles.collectAsState()
    val settings by container.settings.settings.collectAsState()
    val state by connection.state.collectAsState()
    val exitAddress by connection.exitAddress.collectAsState()
    val status by container.accounts.status.collectAsState()
    val subscription by container.subscription.state.collectAsState()

    ScreenScaffold(title = "Главная") {
        // Пока профилей нет, вместо кнопки — приглашение добавить первый через ＋.
        if (profiles.isEmpty()) {
            Text(
                "Профилей пока нет. Добавьте ключ подписки, ссылку dorvavo:// или свою ноду.",
                color = AppTheme.colors.textSecondary,
                style = AppTheme.type.body,
            )
            PrimaryButton(
                text = "Добавить",
                onClick = openAdd,
                icon = Icons.Rounded.Add,
            )
            // Without profiles nothing else is drawn: no banner, no toggles, no groups.
            return@ScreenScaffold
        }

        // May be null; every use below tolerates that.
        val selected = model.selected(profiles)

        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.m),
        ) {
            ConnectButton(
                look = connectLook(state),
                label = if (state.isActive) "Отключить" else "Подключить",
                onClick = model::toggle,
                shortcut = CONNECT_SHORTCUT,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.s),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StatusDot(connectionDot(state))
                Text(statusLine(state), color = AppTheme.colors.text, style = AppTheme.type.title)
            }
            // The running profile is named; idle, the picked one is.
            (state.profile ?: selected)?.let {
                Text(it.name, color = AppTheme.colors.textSecondary, style = AppTheme.type.bodySmall)
            }
        }

        // The banner and now() are read on each recomposition, so a time-based banner changes only
        // when something else recomposes the screen. Failed retries through the same toggle as the
        // main button.
        when (val banner = model.banner(state, settings, selected, status, subscription, platform.now())) {
            null -> Unit
            is HomeBanner.Failed -> Banner(
                banner.message,
                tone = Tone.Danger,
                action = "Повторить",
                onAction = model::toggle,
            )
            // Turning full tunnel off clears this banner. The account action runs in the screen's
            // scope, so it is cancelled when the screen leaves.
            HomeBanner.NeedsAdmin -> Banner(
                "Для «Весь трафик» нужны права администратора: запустите DorvaVo от имени " +
                    "администратора или выключите этот режим.",
                tone = Tone.Warning,
                action = "Выключить",
                onAction = { model.setFullTunnel(false) },
            )
            is HomeBanner.Account -> Banner(
                if (banner.needsCheck) "Вход в ${banner.kind.label} нужно проверить"
                else "Вход в ${banner.kind.label} истёк — транспорты профиля не работают",
                tone = Tone.Warning,
                action = "Войти",
                onAction = { scope.launch { signInAccount(container, banner, toaster) } },
            )
            is HomeBanner.Subscription -> Banner(
                "Подписка: ${banner.look.badge}. ${banner.look.line}",
                tone = Tone.Warning,
                action = "Подробнее",
                onAction = { navigator.open(Dest.Account) },
            )
            HomeBanner.ThisDevice -> Banner(
                "Это устройство работает нодой",
                tone = Tone.Info,
                action = "Открыть",
                onAction = { navigator.open(Dest.ThisDevice) },
            )
        }

        // Внешний адрес проверяется только через работающее клиентское подключение.
        val connected = state as? ConnectionState.Connected
        // Only a Connected state in Client mode shows the address row. Every other state and mode
        // skips the section.
        if (connected != null && connected.mode == ConnectionMode.Client) {
            Section(null) {
                RowItem(
                    title = "Внешний адрес",
                    subtitle = exitLine(exitAddress),
                    trailing = {
                        IconAction(
                            icon = Icons.Rounded.Refresh,
                            contentDescription = "Проверить ещё раз",
                            onClick = connection::refreshExitAddress,
                        )
                    },
                )
                // One row per account kind that model.pushable offers for the connected profile.
                for (kind in model.pushable(connected.profile, state)) {
                    RowItem(
                        title = "Передать вход ${kind.label} ноде",
                        subtitle = "Нода будет входить в ${kind.label} под вашим аккаунтом",
                        onClick = { scope.launch { passAccountToExit(container, kind, toaster) } },
                    )
                }
            }
        }

        // Skipped when the platform supports neither. On Android both flags are false.
        if (platform.fullTunnelSupported || platform.systemProxySupported) {
            Section(null) {
                if (platform.fullTunnelSupported) {
                    // A non-null fullTunnelPrompt replaces the default subtitle.
                    Toggle(
                        title = "Весь трафик",
                        checked = settings.fullTunnel,
                        onCheckedChange = model::setFullTunnel,
                        subtitle = platform.fullTunnelPrompt
                            ?: "Программы, игры и UDP идут через ноду",
                    )
                }
                if (platform.systemProxySupported) {
                    // With the full tunnel on, the tunnel carries everything; the proxy switch waits.
                    Toggle(
                        title = "Системный прокси",
                        checked = settings.systemProxy,
                        onCheckedChange = model::setSystemProxy,
                        subtitle = "Пока DorvaVo подключён, программы идут через его HTTP-прокси",
                        enabled = !settings.fullTunnel,
                    )
                }
            }
        }

        // Groups in model order; each title heads one section.
        for ((title, items) in model.groups(profiles)) {
            Section(title) {
                for (profile in items) {
                    // One tap both selects and switches to the profile. A double tap or the arrow
                    // opens its page.
                    RowItem(
                        title = profile.name.ifBlank { "Без названия" },
                        subtitle = profileLine(profile),
                        leading = { StatusDot(profileDot(state, profile.id)) },
                        selected = profile.id == selected?.id,
                        onClick = {
                            model.choose(profile)
                            model.switchTo(profile)
                        },
                        onDoubleClick = { navigator.open(Dest.Profile(profile.id)) },
                        trailing = {
                            IconAction(
                                icon = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                                contentDescription = "Профиль",
                                onClick = { navigator.open(Dest.Profile(profile.id)) },
                            )
                        },
                    )
                }
            }
        }
    }
}

/** The hero button's look for [state]. */
private fun connectLook(state: ConnectionState): ConnectLook = when (state) {
    // Idle is the only off look. Every state that is neither connected nor failed counts as busy.
    ConnectionState.Idle -> ConnectLook.Off
    is ConnectionState.Connected -> ConnectLook.On
    is ConnectionState.Failed -> ConnectLook.Error
    else -> ConnectLook.Busy
}

/** The dot beside the status line: none idle, on connected, error failed, busy in between. */
private fun connectionDot(state: ConnectionState): Status = when (state) {
    // Same split as connectLook, so the dot and the button always agree.
    ConnectionState.Idle -> Status.Off
    is ConnectionState.Connected -> Status.On
    is ConnectionState.Failed -> Status.Error
    else -> Status.Busy
}

/** What the exit-address row says. */
private fun exitLine(address: ExitAddress): String = when (address) {
    // Exhaustive over ExitAddress, so a new kind must be given a line here.
    ExitAddress.Unknown -> "Проверяю…"
    is ExitAddress.Known -> address.ip
    is ExitAddress.Unavailable -> "Не удалось проверить: ${address.reason}"
    ExitAddress.NotCheckable -> "Для этого подключения не проверяется"
}
