/*
 * Builds the Compose screens under Settings: a root list of pages, one screen per page, and the
 * private composables that draw each page. Every page reads AppSettings as Compose state from
 * container.settings.settings. It writes changes through container.settings.update with a copy
 * that changes one field, and the new value comes back through the same flow on the next
 * recomposition. Platform kind (Android or desktop) and platform capability flags decide which
 * controls a page draws. Long-running actions (account calls, core download, update check) run on
 * a rememberCoroutineScope and report back through MutableState values or the toaster.
 */
package io.dorvavo.app.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import io.dorvavo.app.components.Banner
import io.dorvavo.app.components.Field
import io.dorvavo.app.components.Group
import io.dorvavo.app.components.LocalToaster
import io.dorvavo.app.components.PrimaryButton
import io.dorvavo.app.components.ProgressLine
import io.dorvavo.app.components.RowItem
import io.dorvavo.app.components.ScreenScaffold
import io.dorvavo.app.components.SecondaryButton
import io.dorvavo.app.components.Section
import io.dorvavo.app.components.Segmented
import io.dorvavo.app.components.TextAction
import io.dorvavo.app.components.Toaster
import io.dorvavo.app.components.Toggle
import io.dorvavo.app.components.Tone
import io.dorvavo.app.components.ValueRow
import io.dorvavo.app.nav.AppNavigator
import io.dorvavo.app.nav.Dest
import io.dorvavo.app.shell.LocalNavigator
import io.dorvavo.app.text.Fmt
import io.dorvavo.app.theme.AppTheme
import io.dorvavo.desktop.model.AccountKind
import io.dorvavo.desktop.model.AppSettings
import io.dorvavo.desktop.model.AuthStatus
import io.dorvavo.desktop.model.ConnectionState
import io.dorvavo.desktop.model.CoreRepos
import io.dorvavo.desktop.model.CoreSource
import io.dorvavo.desktop.model.Profile
import io.dorvavo.desktop.model.ThemeMode
import io.dorvavo.desktop.model.TransportType
import io.dorvavo.desktop.model.UpdateChannel
import io.dorvavo.desktop.model.UpdateState
import io.dorvavo.desktop.model.isActive
import io.dorvavo.desktop.model.profile
import io.dorvavo.desktop.service.AccountException
import io.dorvavo.desktop.service.AppContainer
import io.dorvavo.desktop.service.LocalAppContainer
import io.dorvavo.desktop.service.PlatformKind
import io.dorvavo.desktop.service.PlatformServices
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Maps a settings page to the destination its row opens. Account and Journal go to their own
 * top-level screens, and every other page goes to Dest.SettingsPage keyed by page.id. SettingsRoot
 * uses the same mapping both to open a row and to decide which row is highlighted, so the two
 * always agree.
 */
private fun destOf(page: SettingsPage): Dest = when (page) {
    SettingsPage.Account -> Dest.Account
    SettingsPage.Journal -> Dest.Logs
    SettingsPage.Connection,
    SettingsPage.Vpn,
    SettingsPage.Services,
    SettingsPage.Core,
    SettingsPage.Look,
    SettingsPage.Experimental,
    SettingsPage.About,
    -> Dest.SettingsPage(page.id)
}

/** Корневой список пунктов «Настроек». [dest] — какой пункт сейчас открыт. */
@Composable
fun SettingsRoot(dest: Dest? = null) {
    // Rows call navigator.open, so the navigator is captured once here and used as a remember key
    // below.
    val navigator = LocalNavigator.current
    // На Android пункт VPN называется просто «VPN».
    val onAndroid = LocalAppContainer.current.platform.kind == PlatformKind.Android
    ScreenScaffold(title = "Настройки") {
        Section(null) {
            // Rows follow the declaration order of SettingsPage.entries. A row is selected only
            // when dest equals its mapped destination, so with the default null dest no row is
            // highlighted. The click lambda is remembered per navigator and page, so each row
            // keeps one lambda instance across recompositions.
            SettingsPage.entries.forEach { page ->
                RowItem(
                    title = if (page == SettingsPage.Vpn && onAndroid) "VPN" else page.title,
                    leading = { Icon(page.icon, null, tint = AppTheme.colors.textSecondary) },
                    trailing = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = AppTheme.colors.textSecondary) },
                    selected = dest == destOf(page),
                    onClick = remember(navigator, page) { { navigator.open(destOf(page)) } },
                )
            }
        }
    }
}

/** Экран одного пункта подменю «Настроек». */
@Composable
fun SettingsPageScreen(dest: Dest.SettingsPage) {
    val navigator = LocalNavigator.current
    // An id that SettingsPage.of cannot resolve makes the screen return before the scaffold is
    // drawn, so nothing is shown for it.
    val page = SettingsPage.of(dest.page) ?: return
    val onAndroid = LocalAppContainer.current.platform.kind == PlatformKind.Android
    // The title uses the same Android rule as the root list, so the row label and the screen
    // heading match.
    ScreenScaffold(
        title = if (page == SettingsPage.Vpn && onAndroid) "VPN" else page.title,
        onBack = remember(navigator) { { navigator.back() } },
    ) {
        when (page) {
            // The when must stay exhaustive over SettingsPage, so a new entry fails to compile
            // until it gets a branch here and in destOf.
            SettingsPage.Account -> {} // маршрут сюда не ведёт: пункт открывает экран «Аккаунт»
            SettingsPage.Connection -> ConnectionPage()
            SettingsPage.Vpn -> VpnPage()
            SettingsPage.Services -> ServicesPage()
            SettingsPage.Core -> CorePage()
            SettingsPage.Look -> LookPage()
            SettingsPage.Experimental -> ExperimentalPage()
            SettingsPage.Journal -> {} // маршрут сюда не ведёт: пункт открывает экран «Журнал»
            SettingsPage.About -> AboutPage()
        }
    }
}

/** Показывается после правки настройки сессии, когда она применится лишь при переподключении. */
@Composable
private fun NextConnectionNote() {
    // Заметка нужна лишь тогда, когда и правда придётся переподключаться.
    if (LocalAppContainer.current.connection.state.collectAsState().value.isActive) {
        // The note is drawn only while the connection state is active. Pages that change session
        // settings place it under those controls.
        Text("Применится при переподключении", style = AppTheme.type.bodySmall, color = AppTheme.colors.warning)
    }
}

// ─── Подключение ───────────────────────────────────────────────────────────

@Composable
private fun ConnectionPage() {
    // The connection page edits the SOCKS5 port and the auto-connect flag.
    val container = LocalAppContainer.current
    val settings by container.settings.settings.collectAsState()
    val isAndroid = container.platform.kind == PlatformKind.Android

    // Порт нужен текстом: пока пользователь печатает, значение бывает временно неверным
    // (пустое поле или «10»). Храним строку и тихо синкаем в настройки только валидный
    // порт — так не сохранится мусор, но и набор не будет прыгать об ошибку на каждую букву.
    var portText by remember(settings.socksPort) {
        // The text is rebuilt only when the saved port changes. Typing "1080" saves 1080, the key
        // changes, and the text is rebuilt as the same "1080", so the caret text does not jump.
        // Typing "10" saves nothing, the key stays the same, and "10" stays in the field.
        mutableStateOf(settings.socksPort.toString())
    }
    val portValue = portText.toIntOrNull()
    // A null value also counts as an error, because null is not in the range. An empty field or
    // "80" shows the error, while "1080" does not. The upper bound 65534 leaves room for the HTTP
    // proxy, which is shown on port + 1 and must stay within 65535.
    val portError = portValue !in 1024..65534

    // Each edit keeps digits only and at most five characters, and saves the result only when it
    // is in range. For example, "12a34567" becomes "12345", which is valid and saved. "99999"
    // stays in the field with the error and is not saved.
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
        // The desktop text names two listeners, SOCKS5 on the port and HTTP on the port + 1. The
        // range check above means portValue is non-null here, so the !! cannot throw.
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
    // The port takes effect only on the next connection, hence the note right after the port
    // controls.
    NextConnectionNote()

    Section {
        // The toggle writes autoConnect straight into settings, and its checked state follows the
        // collected settings.
        Toggle(
            checked = settings.autoConnect,
            onCheckedChange = { checked ->
                container.settings.update { it.copy(autoConnect = checked) }
            },
            title = "Подключаться при запуске",
            subtitle = "Выбранное подключение, когда DorvaVo открывается",
        )
    }
}

// ─── VPN ───────────────────────────────────────────────────────────────────

@Composable
private fun VpnPage() {
    // The VPN page has two layouts: one for Android, and one for the desktop that depends on the
    // tunnel and system proxy capabilities.
    val container = LocalAppContainer.current
    val settings by container.settings.settings.collectAsState()
    val platform = container.platform

    // Android: свой блок настроек и подсказка, что происходит с трафиком в выбранном режиме.
    if (platform.kind == PlatformKind.Android) {
        Section {
            VpnPageSwitches(container, settings)
        }
        // The hint depends on fullTunnel. With the tunnel off it names the current saved SOCKS
        // port, because only apps pointed at that proxy go through the node.
        val helper = if (settings.fullTunnel) {
            "Чтобы при обрыве ничего не шло мимо, включите в настройках Android " +
                "«Постоянный VPN» и «Блокировать подключения без VPN»."
        } else {
            "Без VPN работает только прокси SOCKS5 127.0.0.1:${settings.socksPort}: " +
                "через ноду идут лишь приложения, где он указан."
        }
        Text(helper, style = AppTheme.type.bodySmall, color = AppTheme.colors.textSecondary)
        // Returning here keeps the desktop TUN and system proxy blocks off the Android page.
        return
    }

    // Desktop: TUN — если платформа его поддерживает; системный прокси есть только там,
    // где платформа его поддерживает (Windows).
    if (platform.fullTunnelSupported) {
        // A platform-supplied prompt wins. Without one, the subtitle reports whether the app
        // already runs elevated.
        val tunReason = platform.fullTunnelPrompt
            ?: if (platform.elevated) "права администратора есть" else "нужны права администратора"
        Section {
            Toggle(
                checked = settings.fullTunnel,
                onCheckedChange = { checked ->
                    container.settings.update { it.copy(fullTunnel = checked) }
                },
                title = "TUN",
                subtitle = tunReason,
            )
        }
    }
    // The explanatory text always mentions the SOCKS port. It offers TUN as an alternative only
    // when the platform supports it.
    if (!platform.systemProxySupported) {
        Text(
            text = "Системный прокси есть только в Windows. Укажите SOCKS5 127.0.0.1:${settings.socksPort} " +
                "в нужных программах" +
                (if (platform.fullTunnelSupported) " или включите TUN." else "."),
            style = AppTheme.type.bodySmall,
            color = AppTheme.colors.textSecondary,
        )
        // Without a system proxy, the switches and the restore note are not shown, but the TUN
        // toggle above stays visible if it is supported.
        return
    }
    // On the desktop, the switches block renders the system proxy toggle with its address and
    // exclusion rows.
    Section {
        VpnPageSwitches(container, settings)
    }
    // The note about restoring earlier proxy settings is shown only on platforms with a system
    // proxy, because the early return above skips it elsewhere.
    Text(
        "Прежние настройки прокси Windows возвращаются при отключении и выходе.",
        style = AppTheme.type.bodySmall,
        color = AppTheme.colors.textSecondary,
    )
}

/**
 * Builds the handler used by the tunnel toggles. It saves fullTunnel first, then reads the
 * connection state at click time rather than from composition. If the session is active and has a
 * profile, it calls connect with that same profile again so the new mode is applied. If the
 * session is active but has no profile, only the setting changes.
 */
private fun fullTunnelToggle(container: AppContainer): (Boolean) -> Unit = { full: Boolean ->
    container.settings.update { it.copy(fullTunnel = full) }
    // Reconnect an active session so the new tunnel mode takes effect
    val state: ConnectionState = container.connection.state.value
    if (state.isActive) {
        val profile = state.profile
        if (profile != null) {
            container.connection.connect(profile)
        }
    }
}

/**
 * This is the Android full-tunnel switch. Its handler is remembered per container, so
 * recompositions keep the same lambda, and checked is read from the state when the switch
 * composes.
 */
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

/**
 * This is the desktop tunnel switch variant. Its subtitle appends the caller's vpnNote, and it
 * shares the reconnecting handler with the Android switch.
 */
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

/**
 * This is the desktop system proxy block: a toggle plus the address and exclusion rows.
 */
@Composable
private fun vpnSystemProxy(
    container: AppContainer,
    state: State<AppSettings>,
) {
    // The system proxy toggle is disabled while fullTunnel is on, so the two modes cannot both be
    // switched on from here.
    Toggle(
        title = "Системный прокси",
        checked = vpnSettings(state).systemProxy,
        onCheckedChange = remember(container) { { enabled: Boolean -> container.settings.update { it.copy(systemProxy = enabled) } } },
        subtitle = "Пока DorvaVo подключён, Windows направляет программы на его HTTP-прокси",
        enabled = !vpnSettings(state).fullTunnel,
    )
    // The address is the HTTP proxy on socksPort + 1, so a socksPort of 1080 shows and copies port
    // 1081. The copy lambda reads the state when clicked, so it copies the current port even if
    // the port changed after composition.
    ValueRow("Адрес", "127.0.0.1:${vpnSettings(state).socksPort + 1}", onCopy = {
        container.platform.setClipboardText("127.0.0.1:${vpnSettings(state).socksPort + 1}")
    })
    // The exclusion list is a fixed display value and is not read from settings.
    ValueRow(
        "Исключения",
        "localhost, 127.*, 10.*, 192.168.*",
    )
}

/** The VPN page's switches: the full tunnel on Android, the system proxy on the desktop. */
@Composable
private fun VpnPageSwitches(container: AppContainer, settings: AppSettings) {
    // rememberUpdatedState gives the child switches one stable State that always holds the latest
    // settings. Remembered lambdas that read it at click time therefore see current values, not
    // the values from their first composition.
    val state = rememberUpdatedState(settings)
    if (container.platform.kind == PlatformKind.Android) {
        vpnFullTunnelToggle(container, state)
    } else {
        vpnSystemProxy(container, state)
    }
}

/**
 * Draws one card per account kind, with status, usage and the actions allowed by that kind's
 * AuthStatus. Any created document is shown as a banner under the card of its kind.
 */
@Composable
internal fun ServicesPage() {
    val container = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    val toaster = LocalToaster.current
    val appSettings by container.settings.settings.collectAsState()
    val profiles by container.profiles.profiles.collectAsState()
    // This holds the text of the last created document. There is a single slot for all cards, so a
    // newer document replaces an older one.
    val createdDocument = remember { mutableStateOf<String?>(null) }
    // The account the created document belongs to: its banner shows under that account's card.
    val createdKind = remember { mutableStateOf<AccountKind?>(null) }

    // Each iteration collects its own status flow and renders its card, followed by the banner
    // when this kind created the document.
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.l)) {
        Text("Облачные сервисы для загрузки документов и настроек рабочего места. По умолчанию сервисы не подключены.", color = AppTheme.colors.textSecondary, style = AppTheme.type.body)

        // One card is drawn for every account kind, each collecting its own status flow.
        AccountKind.values().forEach { kind ->
            val status = container.accounts.observe(kind).collectAsState().value
            // The status text is derived from the status and the platform clock, and the usage
            // line from the current profiles list.
            Section {
                // Status line with its first letter capitalised for display.
                RowItem(
                    title = serviceStatus(status, container.platform.now())
                        .replaceFirstChar { it.uppercase(Locale.ROOT) },
                    subtitle = serviceUsage(kind, profiles),
                )
                // Action buttons wrap in a FlowRow, so long localized labels move to a new line
                // instead of clipping.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(AppTheme.spacing.l, AppTheme.spacing.s),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.xs),
                    ) {
                        // The actions depend on the status. Signed-out and Expired cards offer
                        // sign-in, a signed-in card offers check and sign-out, and Checking offers
                        // nothing.
                        when (val st = status) {
                            AuthStatus.SignedOut -> {
                                // Sign-in runs through servicesPageAct, so it runs in the screen
                                // scope and any failure becomes a toast.
                                TextAction("Войти в ${kind.label}", onClick = {
                                    servicesPageAct(scope, toaster) { container.accounts.signIn(kind) }
                                })
                            }
                            is AuthStatus.Checking -> {
                                /* no actions while checking */
                            }
                            is AuthStatus.Busy -> {
                                // Busy offers only cancellation, and cancel takes no kind,
                                // so it is not tied to the service whose row shows it.
                                TextAction("Отмена", onClick = container.accounts::cancel)
                            }
                            is AuthStatus.SignedIn -> {
                                // Document creation appears only for kinds that create documents
                                // and only in developer mode.
                                if (kind.createsDocuments && appSettings.developerMode) {
                                    TextAction("Создать документ", onClick = {
                                        servicesPageAct(scope, toaster) {
                                            // Both values are set only after createDocument
                                            // returns. If it throws, the banner keeps its earlier
                                            // state and servicesPageAct shows the error.
                                            createdDocument.value = container.accounts.createDocument(kind)
                                            createdKind.value = kind
                                        }
                                    })
                                }
                                TextAction("Проверить", onClick = {
                                    servicesPageAct(scope, toaster) { container.accounts.check(kind) }
                                })
                                // Sign-out is called directly rather than through servicesPageAct,
                                // so it is not launched in the scope and its errors are not turned
                                // into toasts here.
                                TextAction("Выйти", onClick = { container.accounts.signOut(kind) }, color = AppTheme.colors.textSecondary)
                            }
                            is AuthStatus.Expired -> {
                                // An expired session offers a fresh sign-in, launched through
                                // servicesPageAct like the other sign-ins.
                                TextAction("Войти заново", onClick = {
                                    servicesPageAct(scope, toaster) { container.accounts.signIn(kind) }
                                })
                                TextAction("Выйти", onClick = { container.accounts.signOut(kind) }, color = AppTheme.colors.textSecondary)
                            }
                            is AuthStatus.NeedsCheck -> {
                                // NeedsCheck lets the user either sign in again or just re-check
                                // the existing session.
                                TextAction("Войти заново", onClick = {
                                    servicesPageAct(scope, toaster) { container.accounts.signIn(kind) }
                                })
                                TextAction("Проверить", onClick = {
                                    servicesPageAct(scope, toaster) { container.accounts.check(kind) }
                                })
                            }
                            is AuthStatus.Failed -> {
                                // After a failure, a re-check is offered first, then a fresh
                                // sign-in.
                                TextAction("Проверить снова", onClick = {
                                    servicesPageAct(scope, toaster) { container.accounts.check(kind) }
                                })
                                TextAction("Войти заново", onClick = {
                                    servicesPageAct(scope, toaster) { container.accounts.signIn(kind) }
                                })
                                // Sign-out is offered only when the failed status carries a
                                // non-empty login.
                                if (st.login.isNotEmpty()) {
                                    TextAction("Выйти", onClick = { container.accounts.signOut(kind) }, color = AppTheme.colors.textSecondary)
                                }
                            }
                        }
                    }
                }
            }
            // The document is read once into a local value, so the copy lambda uses the text that
            // was displayed.
            val document = createdDocument.value
            if (document != null && createdKind.value == kind) {
                // The action copies the document text to the clipboard and confirms it with a
                // toast.
                Banner("Документ готов", Tone.Success, action = "Скопировать", onAction = {
                    container.platform.setClipboardText(document)
                    toaster.show("Ссылка скопирована")
                })
            }
        }
    }
}

/**
 * Runs a UI action on [scope] and turns failures into a toast. Cancellation is rethrown first so
 * coroutine cancellation keeps propagating instead of being reported as an error.
 */
private fun servicesPageAct(scope: CoroutineScope, toaster: Toaster, block: suspend () -> Unit) {
    // The block runs in the given scope, so leaving the screen cancels it along with the scope.
    scope.launch {
        try {
            block()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: AccountException) {
            // An AccountException marked cancelled is dropped silently. Any other message is
            // toasted, with a generic fallback when the message is null. This catch comes before
            // the general Exception one, so account errors are matched here first.
            if (!exception.cancelled) toaster.show(exception.message ?: "Не получилось")
        } catch (exception: Exception) {
            // Any other exception is toasted with its message or the same fallback.
            toaster.show(exception.message ?: "Не получилось")
        }
    }
}

// Declared elsewhere in this file: NextConnectionNote, CoreSourceChoice, CoreLogLevelChoice,
// startCoreDownload and pickCoreFile.

// Creates a profile for a signed-in Mail.ru or Yandex account, closes the login prompt
// and opens the new profile.
private fun createServiceProfile(
    container: AppContainer,
    kind: AccountKind,
    pair: Pair<AccountKind, String>,
    navigator: AppNavigator,
    pending: MutableState<Pair<AccountKind, String>?>,
) {
    // The profile name is the kind label plus the last six characters of the account, so an
    // account "user123456" gives the label followed by " 123456". Shorter accounts are used whole.
    // Mailru gets the MAILRU transport, and every other kind gets VYANDEX.
    val profile = Profile(
        id = container.profiles.newId(),
        name = kind.label + " " + pair.second.takeLast(6),
        transport = if (kind == AccountKind.Mailru) TransportType.MAILRU else TransportType.VYANDEX,
        account = pair.second,
        secret = container.platform.newSecret(),
        enabled = true,
        createdAt = container.platform.now(),
    )
    // The profile is saved before the prompt is cleared and before navigation. That way the
    // profile screen opened by its id can find it.
    container.profiles.upsert(profile)
    pending.value = null
    navigator.open(Dest.Profile(profile.id))
}

/**
 * The core page shows the built-in core on Android. On the desktop it lets the user pick the core
 * source, then shows either the built-in version, a downloadable release from a repo, or a custom
 * file path.
 */
@Composable
private fun CorePage() {
    val container = LocalAppContainer.current
    val settings = container.settings.settings.collectAsState()
    val platform = container.platform
    val scope = rememberCoroutineScope()

    // These four states live in this composable and are handed to startCoreDownload, which flips
    // them from the download coroutine.
    val downloading = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // The counter is bumped after each download so the downloaded-core lookup below is re-run.
    val downloadTick = remember { mutableStateOf(0) }

    // Android has only the built-in core, so no source choice or download controls are drawn
    // there.
    if (platform.kind == PlatformKind.Android) {
        Section(null) {
            ValueRow("Встроенное ядро", platform.coreVersion)
        }
    } else {
        Group("Файл ядра") {
            CoreSourceChoice(container, settings)
        }
        // Three cases follow: Bundled, a source with a repo, or any other source, which falls
        // through to the custom path editor.
        val repo = settings.value.coreSource.repo
        if (settings.value.coreSource == CoreSource.Bundled) {
            Section(null) {
                ValueRow("Встроенное ядро", platform.coreVersion)
            }
        } else if (repo != null) {
            val source = settings.value.coreSource
            // Re-read the downloaded core whenever the source or the download counter changes.
            val downloaded = remember(source, downloadTick.value) { platform.downloadedCore(source) }
            Section(null) {
                // The row shows "version · repo" when a core is on disk, and a not-downloaded
                // message otherwise.
                ValueRow("Скачанное ядро", downloaded?.let { "$it · $repo" } ?: "не скачано")
            }
            if (downloading.value) {
                ProgressLine("Скачиваю ядро…")
            } else {
                // The label depends on whether a core is on disk. The button is disabled where the
                // platform cannot download a core.
                SecondaryButton(
                    if (downloaded == null) "Скачать последний выпуск" else "Проверить и обновить",
                    onClick = {
                        startCoreDownload(scope, downloading, error, status, platform, source, downloaded, downloadTick)
                    },
                    enabled = platform.coreDownloadSupported,
                )
            }
            // The success and error banners come from the last download. Both are cleared when a
            // new download starts.
            status.value?.let { Banner(it, tone = Tone.Success) }
            error.value?.let { Banner(it, tone = Tone.Danger) }
            Text(
                "Выпуск из github.com/$repo, сверенный с SHA256SUMS.txt. Мастер своей ноды всегда работает со встроенным ядром.",
                color = AppTheme.colors.textSecondary,
                style = AppTheme.type.bodySmall,
            )
        } else {
            // Every edit to the path is saved at once, and nothing here checks the path.
            Field(
                settings.value.customCorePath,
                { v -> container.settings.update { it.copy(customCorePath = v) } },
                "Путь к файлу ядра",
                singleLine = true,
            )
            // The file picker runs in the scope, and the picked file is stored as the custom core
            // path.
            TextAction("Выбрать файл…", onClick = { pickCoreFile(scope, platform, container) })
        }
    }

    // The log level applies to the core on every platform, so it is drawn outside the platform
    // branch.
    Group("Подробность журнала ядра") {
        CoreLogLevelChoice(container, settings)
    }
    // The core settings take effect only on the next connection, hence the note after them.
    NextConnectionNote()
}

/**
 * Starts a core download on [scope]: clears the last messages, then [downloadCoreAndReport] sets
 * [status] or [error], clears [downloading] and bumps [downloadTick].
 */
private fun startCoreDownload(
    scope: CoroutineScope,
    downloading: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    platform: PlatformServices,
    source: CoreSource,
    downloaded: String?,
    downloadTick: MutableState<Int>,
) {
    // The flags are set before the coroutine is launched, so the progress line replaces the button
    // on the next frame and the old banners disappear at once.
    downloading.value = true
    error.value = null
    status.value = null
    scope.launch {
        // A missing download is passed as an empty string, because the worker takes a non-null
        // version.
        downloadCoreAndReport(platform, source, downloaded.orEmpty(), status, error, downloading, downloadTick)
    }
}

/** Opens the file dialog on [scope]; the picked file becomes the custom core path. */
private fun pickCoreFile(scope: CoroutineScope, platform: PlatformServices, container: AppContainer) {
    // This calls the two-argument suspend pickCoreFile overload, which does the dialog and the
    // saving.
    scope.launch { pickCoreFile(platform, container) }
}

// Ядро: источник ядра.
@Composable
private fun CoreSourceChoice(container: AppContainer, state: State<AppSettings>) {
    // The segmented control offers every CoreSource entry and saves the chosen one. The label
    // lambda is remembered without keys, because it reads only its argument.
    val settings by state
    Segmented(
        options = CoreSource.entries,
        selected = settings.coreSource,
        onSelect = remember(container) { { s: CoreSource ->
            container.settings.update { it.copy(coreSource = s) }
        } },
        label = remember { { s: CoreSource -> s.label } },
    )
}

// Ядро: подробность журнала ядра.
@Composable
private fun CoreLogLevelChoice(container: AppContainer, state: State<AppSettings>) {
    val settings by state
    // The options are levels 0 to 3. The label is "Выкл" for 0 and otherwise "-" followed by as
    // many "d" as the level, so 2 gives "-dd" and 3 gives "-ddd".
    Segmented(
        options = listOf(0, 1, 2, 3),
        selected = settings.debugLevel,
        onSelect = remember(container) { { v: Int ->
            container.settings.update { it.copy(debugLevel = v) }
        } },
        label = remember { { v: Int -> if (v == 0) "Выкл" else "-" + "d".repeat(v) } },
    )
    // The description grows with the level. The else branch covers 3 and any higher stored value.
    val level = settings.debugLevel
    Text(
        when (level) {
            0 -> "Только состояние."
            1 -> "Движение пакетов."
            2 -> "Сессии, транспорты, ключи шифрования: для диагностики."
            else -> "Вдобавок дампы пакетов: самый медленный."
        },
        style = AppTheme.type.bodySmall,
        color = AppTheme.colors.textSecondary,
    )
}

// Вид: тема и трей.
@Composable
private fun LookPage() {
    // The look page holds the theme choice and, on the desktop, close-to-tray.
    val container = LocalAppContainer.current
    val settings by container.settings.settings.collectAsState()

    Group("Тема") {
        // Choosing a theme mode writes it straight into settings. Applying the theme is left to
        // whatever collects settings.theme.
        Segmented(
            options = ThemeMode.entries,
            selected = settings.theme,
            onSelect = remember(container) { { t: ThemeMode -> container.settings.update { it.copy(theme = t) } } },
            label = remember { { t: ThemeMode -> t.label } },
        )
    }

    // The tray option is shown only when the kind is exactly Desktop.
    if (container.platform.kind == PlatformKind.Desktop) {
        Section(null) {
            Toggle(
                title = "Сворачивать в трей при закрытии",
                checked = settings.closeToTray,
                onCheckedChange = remember(container) { { v: Boolean ->
                    container.settings.update { it.copy(closeToTray = v) }
                } },
            )
        }
    }

}

/** Страница экспериментальных функций: переключатель, ссылка на JS-транспорты и предупреждение. */
@Composable
private fun ExperimentalPage() {
    // The experimental page holds one flag, which also gates the link to the JS transport catalog.
    val container = LocalAppContainer.current
    val navigator = LocalNavigator.current
    val settings by container.settings.settings.collectAsState()
    Section(null) {
        val experimental = settings.experimental
        // remember(container) keeps one lambda instance per container, so Toggle does not see a new
        // onChange on every settings recomposition; update derives the new state from the current
        // value via copy, changing only experimental.
        val onChange: (Boolean) -> Unit = remember(container) {
            { enabled -> container.settings.update { it.copy(experimental = enabled) } }
        }
        // The subtitle reads settings.experimental, the same value as checked, so the text and the
        // switch always agree.
        Toggle(
            title = "Экспериментальные функции",
            checked = experimental,
            onCheckedChange = onChange,
            subtitle = if (settings.experimental) {
                "Включены: профили с JS-транспортом подключаются"
            } else {
                "Выключены: профили с JS-транспортом не подключаются"
            },
        )
        // Каталог JS-транспортов доступен только при включённых экспериментальных функциях.
        if (settings.experimental) {
            // The row opens the Scripts destination, and it exists only while the flag is on.
            RowItem(
                title = "Транспорты на JS",
                subtitle = "Каталог: добавить, обновить, отключить",
                onClick = remember(navigator) { { navigator.open(Dest.Scripts) } },
            )
        }
    }
    // The warning is shown whether or not experimental functions are on.
    Text(
        text = "Могут работать нестабильно и меняться от версии к версии. " +
            "JS-транспорт — чужой код без песочницы, с полным доступом к сети: " +
            "ставьте только от авторов, которым доверяете.",
        style = AppTheme.type.bodySmall,
        color = AppTheme.colors.textSecondary,
    )
}

// ── «О приложении» ───────────────────────────────────────────────────────────

@Composable
private fun AboutPage() {
    // The about page shows versions and update status. It offers the manual update check and
    // update toggles, the developer-only channel choice, and source links.
    val container = LocalAppContainer.current
    val toaster = LocalToaster.current
    val scope = rememberCoroutineScope()
    val platform = container.platform
    // The State object is kept for the child composables, and the delegated value below is for
    // local reads.
    val settingsState = container.settings.settings.collectAsState()
    val settings by settingsState
    val upd by container.updates.state.collectAsState()
    // Счётчик тапов по версии; когда есть что сказать, возвращает текст для тоста.
    val taps = remember(container) { VersionTaps(container.settings) }

    Section {
        // Each tap on the version row goes to the counter. Only a non-null result is shown as a
        // toast.
        RowItem("Версия приложения", subtitle = platform.appVersion, onClick = {
            taps.tap()?.let(toaster::show)
        })
        ValueRow("Ядро DorvaVo", platform.coreVersion)
        ValueRow(
            "Последний выпуск",
            when (val u = upd) {
                // An updateCheckedAt of 0 means no check has been recorded. Otherwise the time
                // since the last check, now minus updateCheckedAt, is formatted by Fmt.ago.
                UpdateState.Idle -> if (settings.updateCheckedAt == 0L) "не проверялось"
                    else "проверено ${Fmt.ago(platform.now() - settings.updateCheckedAt)}"
                UpdateState.Checking -> "проверяю…"
                UpdateState.UpToDate -> "у вас последняя версия"
                is UpdateState.Available -> u.release.version
                is UpdateState.Downloading -> "скачиваю ${u.release.version}…"
                is UpdateState.Installing -> "${u.release.version}: установка"
                is UpdateState.Failed -> u.message
            },
        )
    }
    (upd as? UpdateState.Available)?.let { av ->
        PrimaryButton("Обновить до ${av.release.version}", onClick = container.updates::install, modifier = Modifier.fillMaxWidth())
    }
    // The check runs in the composition's scope, so it is cancelled if the page leaves
    // composition.
    SecondaryButton("Проверить обновления", onClick = { scope.launch { checkUpdatesTask(container, toaster) } }, modifier = Modifier.fillMaxWidth())

    // The toggles get the State rather than a value, so they read settings when they compose.
    Section(content = { AboutPageToggles(container, settingsState) })

    // Канал обновлений виден только в режиме разработчика.
    if (settings.developerMode) {
        // The channel group appears only in developer mode, and so does the developer toggle.
        Group("Канал обновлений") { AboutPageChannel(container, settingsState) }
    }

    Section(title = "Исходный код") {
        // A bound reference to platform.openUrl, shared by the three source links.
        val openUrl = platform::openUrl
        RowItem("Ядро DorvaVo (форк)", subtitle = "github.com/${CoreRepos.FORK}", onClick = { openUrl("https://github.com/${CoreRepos.FORK}") })
        RowItem("Ядро DorvaVo (оригинал)", subtitle = "github.com/${CoreRepos.OFFICIAL}", onClick = { openUrl("https://github.com/${CoreRepos.OFFICIAL}") })
        RowItem("Это приложение", subtitle = "github.com/${platform.clientRepo}", onClick = { openUrl("https://github.com/${platform.clientRepo}") })
    }

    // A fixed warning that closes the page.
    Text(
        text = "DorvaVo — экспериментальный проект без независимого аудита безопасности. Не публикуйте ключи и ссылки dorvavo://.",
        color = AppTheme.colors.textMuted,
        style = AppTheme.type.bodySmall,
    )
}

/** Ручная проверка обновлений. */
private suspend fun checkUpdatesTask(container: AppContainer, toaster: Toaster) {
    // The channel comes from the settings at click time rather than the collected state, so a
    // channel change made just before the check is used.
    val found = container.updates.check(container.settings.settings.value.updateChannel)
    // A found release is announced by version. With no release, the latest-version toast appears
    // only when the check did not fail. A failure gets no toast here, and its message is shown in
    // the status row instead.
    if (found != null) toaster.show("Доступен выпуск ${found.version}")
    else if (container.updates.state.value !is UpdateState.Failed) {
        // The current version is toasted as the latest.
        toaster.show("Это последняя версия ${container.platform.appVersion}")
        // Подсказка про ночной канал: выбран стабильный канал, а сборка предварительная.
        if (container.settings.settings.value.updateChannel == UpdateChannel.Stable && container.platform.appVersion.contains("-"))
            toaster.show("Хотите нестабильные сборки? Настройка → Канал обновлений → Ночной")
    }
}

@Composable
private fun AboutPageToggles(container: AppContainer, s: State<AppSettings>) {
    // Auto-update is saved directly from the switch.
    Toggle("Проверять обновления автоматически", s.value.autoUpdate,
        { set -> container.settings.update { old -> old.copy(autoUpdate = set) } },
        subtitle = "Раз в несколько часов. Ставятся только с вашего согласия")
    // The developer toggle is shown only while the mode is on, so checked is always true here.
    // Switching it off hides the toggle and the channel group, and this toggle cannot switch the
    // mode back on.
    if (s.value.developerMode)
        Toggle("Режим разработчика", checked = true, onCheckedChange = {
            set -> container.settings.update { old -> old.copy(developerMode = set) }
        })
}

@Composable
private fun ColumnScope.AboutPageChannel(
    container: AppContainer, s: State<AppSettings>,
) {
    // The segmented control offers every UpdateChannel and saves the choice. The check reads the
    // channel from settings when it runs.
    Segmented(UpdateChannel.entries, s.value.updateChannel,
        { c -> container.settings.update { old -> old.copy(updateChannel = c) } },
        label = { c -> c.label },
    )
}

/**
 * Returns the current connection state. The out projection accepts State of any ConnectionState
 * subtype.
 */
private fun nextConnectionNoteState(state: State<out ConnectionState>) = state.value

/**
 * Returns the current settings held by the state.
 */
private fun connectionPageSettings(s: State<AppSettings>) = s.value

/**
 * Replaces the held string with the given value.
 */
private fun connectionPageSetValue(note: MutableState<String>, value: String) { note.value = value }

/**
 * The VPN switches call this to read the latest settings held in the rememberUpdatedState wrapper.
 */
private fun vpnSettings(s: State<AppSettings>) = s.value

/**
 * Returns the current map from account kind to status.
 */
private fun servicesPageAuth(s: State<Map<AccountKind, AuthStatus>>) = s.value

/**
 * Returns the current profiles list.
 */
private fun servicesPageProfiles(s: State<List<Profile>>) = s.value

/**
 * Returns the current settings for the services page.
 */
private fun servicesPageSettings(s: State<AppSettings>) = s.value

/**
 * Stores the pending account and value pair, and null clears it.
 */
private fun servicesPageSelect(state: MutableState<Pair<AccountKind, String>?>, value: Pair<AccountKind, String>?) {
    state.value = value
}

/**
 * Returns the current settings for the core page.
 */
private fun corePageSettings(s: State<AppSettings>) = s.value

/**
 * Replaces the held string; corePageSetSecond has the same body.
 */
private fun corePageSetFirst(state: MutableState<String>, value: String) { state.value = value }

private fun corePageSetSecond(state: MutableState<String>, value: String) { state.value = value }

/**
 * Returns the current settings for the look page.
 */
private fun lookPageSettings(s: State<AppSettings>) = s.value

/**
 * Returns the current settings for the experimental page.
 */
private fun experimentalPageSettings(s: State<AppSettings>) = s.value

/**
 * Returns the current settings for the about page.
 */
private fun aboutPageSettings(s: State<AppSettings>) = s.value

/**
 * Returns the current update state. The out projection accepts State of any UpdateState subtype.
 */
private fun aboutPageUpdateState(state: State<out UpdateState>) = state.value
