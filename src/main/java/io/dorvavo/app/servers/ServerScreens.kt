package io.dorvavo.app.servers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import io.dorvavo.app.components.Banner
import io.dorvavo.app.components.ConfirmDialog
import io.dorvavo.app.components.Field
import io.dorvavo.app.components.IconAction
import io.dorvavo.app.components.LocalToaster
import io.dorvavo.app.components.PrimaryButton
import io.dorvavo.app.components.ProgressLine
import io.dorvavo.app.components.RowItem
import io.dorvavo.app.components.ScreenScaffold
import io.dorvavo.app.components.SecondaryButton
import io.dorvavo.app.components.SecretField
import io.dorvavo.app.components.Section
import io.dorvavo.app.components.Segmented
import io.dorvavo.app.components.Status
import io.dorvavo.app.components.StatusDot
import io.dorvavo.app.components.TextAction
import io.dorvavo.app.components.Tone
import io.dorvavo.app.components.ValueRow
import io.dorvavo.app.nav.Dest
import io.dorvavo.app.shell.LocalNavigator
import io.dorvavo.app.shell.LocalServerLink
import io.dorvavo.app.shell.rememberScreenModel
import io.dorvavo.app.theme.AppTheme
import io.dorvavo.desktop.model.NodeCoreSource
import io.dorvavo.desktop.service.LocalAppContainer
import kotlinx.coroutines.launch

/**
 * Список раздела «Серверы»: сохранённые серверы, ноды на хостинге и это устройство.
 * [current] — что открыто рядом, его строка выделена.
 */
@Composable
fun ServersRoot(current: Dest) {
    val container = LocalAppContainer.current
    val navigator = LocalNavigator.current
    val link = LocalServerLink.current
    val settings by container.settings.settings.collectAsState()
    val profiles by container.profiles.profiles.collectAsState()
    // Only profiles with a PHP node are listed under «Хостинг»; other profiles do not appear on
    // this screen.
    val hosted = profiles.filter { it.phpNode != null }
    // One icon lambda, shared by the two «add» rows.
    val addIcon = @Composable { Icon(Icons.Rounded.Add, contentDescription = null, tint = AppTheme.colors.textSecondary) }

    ScreenScaffold(title = "Серверы") {
        Section("Мои серверы") {
            settings.knownServers.forEach { server ->
                val id = serverIdOf(server)
                RowItem(
                    title = server.host,
                    subtitle = if (link.openTo == id) "${server.user} · подключено" else server.user,
                    leading = { StatusDot(if (link.hasAccess(id)) Status.On else Status.Off) },
                    selected = current.serverId == id,
                    onClick = { navigator.open(Dest.Server(id)) },
                )
            }
            RowItem(
                title = "Добавить сервер",
                subtitle = "Свой сервер с входом по SSH",
                leading = addIcon,
                selected = current == Dest.AddServer,
                onClick = { navigator.open(Dest.AddServer) },
            )
        }

        Section("Хостинг") {
            hosted.forEach { profile ->
                RowItem(
                    title = profile.name,
                    subtitle = profile.phpNode?.siteUrl?.substringAfter("://"),
                    selected = current.profileId == profile.id,
                    onClick = { navigator.open(Dest.Hosting(profile.id)) },
                )
            }
            RowItem(
                title = "Нода без сервера",
                subtitle = "На обычном хостинге с PHP",
                leading = addIcon,
                selected = current == Dest.NewHosting,
                onClick = { navigator.open(Dest.NewHosting) },
            )
        }

        Section(null) {
            RowItem(
                title = "Это устройство",
                subtitle = "Нодой для других",
                selected = current == Dest.ThisDevice,
                onClick = { navigator.open(Dest.ThisDevice) },
            )
        }
    }
}

/** Новый сервер: вход по SSH; после входа открывается его страница. */
@Composable
fun AddServerScreen() {
    val container = LocalAppContainer.current
    val navigator = LocalNavigator.current
    val link = LocalServerLink.current
    // A new link gives a fresh, empty form.
    val form = remember(link) { LoginForm(link) }
    // Holds the new server's id once connected; while it is empty there is nothing to open.
    val connected = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // replaceTop: Back from the server page does not return to the filled form.
    LaunchedEffect(connected.value) {
        if (connected.value.isNotEmpty()) navigator.replaceTop(Dest.Server(connected.value))
    }

    // One job at a time: a second tap while busy is dropped. Any exception becomes the banner
    // text, and busy is cleared even on failure.
    fun launch(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        error = null
        scope.launch {
            try {
                block()
            } catch (e: Exception) {
                error = e.message ?: "Не получилось"
            } finally {
                busy = false
            }
        }
    }

    ScreenScaffold(title = "Новый сервер", onBack = { navigator.back() }) {
        Text(
            "Свой сервер с Linux: приложение войдёт по SSH и поставит на него ноду.",
            style = AppTheme.type.body,
            color = AppTheme.colors.textSecondary,
        )
        // Any pending host key prompt of the link is shown here, without a check of its server id.
        // While it waits, the login fields are hidden.
        val prompt = link.hostKeyPrompt
        if (prompt != null) {
            HostKeyCard(
                prompt,
                onTrust = { launch { trustLoginForm(form, connected) } },
                onCancel = link::dismissHostKey,
            )
        } else {
            // Reading the key file goes through the same guard, so a connect cannot start while
            // the key is being read.
            LoginFields(form, onKeyFile = { launch { loadKeyFile(form, container) } })
            PrimaryButton(
                "Подключиться",
                onClick = { launch { connectLoginForm(form, connected) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            )
        }
        if (busy) ProgressLine("Подключаюсь к серверу…")
        error?.let { Banner(it, tone = Tone.Danger) }
    }
}

/** Страница сервера: вход, пароль sudo, список нод и действия с сервером. */
@Composable
fun ServerScreen(dest: Dest.Server) {
    val container = LocalAppContainer.current
    val navigator = LocalNavigator.current
    val link = LocalServerLink.current
    val model = rememberScreenModel { ServerScreenModel(container, link, dest.id, it) }
    val toaster = LocalToaster.current
    val scope = rememberCoroutineScope()
    var confirmForget by remember { mutableStateOf(false) }

    // With the access already open (for example right after adding the server), the nodes are read
    // at once; back from a node page they are read again, as a node may have come or gone.
    LaunchedEffect(model) {
        if (model.hasAccess && model.channels == null) model.load() else if (model.hasAccess) model.refresh()
    }

    ScreenScaffold(
        title = model.host,
        onBack = { navigator.back() },
        actions = {
            if (model.hasAccess) {
                // model.busy holds the progress text of a running task and is null when idle;
                // actions are disabled while it is set.
                IconAction(Icons.Rounded.Refresh, contentDescription = "Обновить", onClick = model::refresh, enabled = model.busy == null)
            }
        },
    ) {
        // A prompt for another server does not take over this page.
        val prompt = link.hostKeyPrompt?.takeIf { it.serverId == dest.id }
        val channels = model.channels
        // Order matters: a host key prompt wins over everything, login comes before the sudo step,
        // and the nodes show only after both.
        when {
            prompt != null -> HostKeyCard(prompt, onTrust = model::trust, onCancel = link::dismissHostKey)

            !model.hasAccess -> {
                // Errors from reading the key go to a toast here, not to the page's error banner.
                LoginFields(model.login, onKeyFile = {
                    scope.launch {
                        runCatching { loadKeyFile(model.login, container) }
                            .onFailure { toaster.show(it.message ?: "Не получилось прочитать ключ") }
                    }
                })
                PrimaryButton(
                    "Подключиться",
                    onClick = model::connect,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = model.busy == null,
                )
            }

            // The sudo field stays while the nodes are unknown, so a refused password can be
            // typed again.
            model.probe?.sudo == "password" && channels == null -> {
                SecretField(value = model.sudoInput, onValueChange = { model.sudoInput = it }, label = "Пароль sudo")
                PrimaryButton(
                    "Прочитать ноды",
                    onClick = model::load,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = model.busy == null,
                )
            }

            else -> {
                Section("Ноды") {
                    // null means the nodes were never read, and this row reads them; an empty list
                    // means they were read and none were found.
                    if (channels == null) {
                        RowItem(title = "Ноды не прочитаны", enabled = model.busy == null, onClick = model::load)
                    } else if (channels.isEmpty()) {
                        RowItem(title = "Нод пока нет")
                    }
                    // Any state other than the four named shows as Off. Nodes are opened by
                    // channel, not by port.
                    channels.orEmpty().forEach { info ->
                        RowItem(
                            title = model.localName(info) ?: "порт ${info.port}",
                            subtitle = "${info.channel} · ${nodeStateText(info.state)}",
                            leading = {
                                StatusDot(
                                    when (info.state) {
                                        "active" -> Status.On
                                        "failed" -> Status.Error
                                        "activating", "reloading" -> Status.Busy
                                        else -> Status.Off
                                    },
                                )
                            },
                            onClick = { navigator.open(Dest.Node(dest.id, info.channel)) },
                        )
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.s)) {
                    PrimaryButton("Новая нода", onClick = { navigator.open(Dest.NewNode(dest.id)) }, icon = Icons.Rounded.Add)
                    SecondaryButton("Быстрая нода", onClick = { navigator.open(Dest.NewNode(dest.id, quick = true)) })
                }
            }
        }

        model.busy?.let { ProgressLine(it) }
        model.error?.let { Banner(it, tone = Tone.Danger) }

        FlowRow(horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.s)) {
            if (model.hasAccess) {
                // Disconnecting needs open access; forgetting is always offered.
                TextAction("Отключиться", onClick = model::closeAccess)
            }
            TextAction("Забыть сервер", onClick = { confirmForget = true }, color = AppTheme.colors.danger)
        }
    }

    // Forgetting drops the saved server; the navigator then forgets its pages itself.
    if (confirmForget) {
        // The dialog closes before forgetting, and back then leaves the page of the server just
        // dropped.
        ConfirmDialog(
            title = "Забыть сервер?",
            text = "Он пропадёт из списка на этом устройстве. Ноды на сервере продолжат работать.",
            confirm = "Забыть",
            danger = true,
            onConfirm = {
                confirmForget = false
                model.forget()
                navigator.back()
            },
            onDismiss = { confirmForget = false },
        )
    }
}

/** Поля входа; у сохранённого сервера адрес, порт и пользователь только показываются. */
@Composable
private fun LoginFields(form: LoginForm, onKeyFile: () -> Unit) {
    // A saved server keeps its host, port and user; only the secrets can be typed again.
    if (form.locked) {
        Section(null) {
            ValueRow("Сервер", form.host)
            ValueRow("Порт", form.port)
            ValueRow("Пользователь", form.user)
        }
    } else {
        Field(value = form.host, onValueChange = { form.host = it }, label = "Адрес сервера", placeholder = "203.0.113.10")
        // The port stays text; the number keyboard is only a hint, and nothing is parsed here.
        Field(value = form.port, onValueChange = { form.port = it }, label = "Порт SSH", keyboardType = KeyboardType.Number)
        Field(value = form.user, onValueChange = { form.user = it }, label = "Пользователь")
    }
    SecretField(value = form.password, onValueChange = { form.password = it }, label = "Пароль")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.s)) {
        SecondaryButton(if (form.key.isEmpty()) "Ключ из файла" else "Другой ключ", onClick = onKeyFile)
        if (form.key.isNotEmpty()) {
            Text(
                "Ключ: ${form.keyFile.ifEmpty { "загружен" }}",
                style = AppTheme.type.bodySmall,
                color = AppTheme.colors.textSecondary,
            )
        }
    }
    // The key's passphrase is asked for only once a key is loaded.
    if (form.key.isNotEmpty()) {
        SecretField(value = form.passphrase, onValueChange = { form.passphrase = it }, label = "Пароль ключа, если есть")
    }
    // The core is chosen only for a new server.
    if (!form.locked) {
        Segmented(
            options = NodeCoreSource.entries,
            selected = form.source,
            onSelect = { form.source = it },
            label = { if (it == NodeCoreSource.Official) "Ядро: основное" else "Ядро: форк" },
        )
    }
}

/** Ключ хоста ждёт решения: довериться или отменить вход. */
@Composable
private fun HostKeyCard(prompt: HostKeyPrompt, onTrust: () -> Unit, onCancel: () -> Unit) {
    // A changed key shows as a danger and an unknown one as a warning; both need an explicit
    // choice.
    Banner(
        if (prompt.mismatch) {
            "Ключ сервера сменился! Если вы не переставляли сервер, кто-то может подменять соединение."
        } else {
            "Сервер незнаком. Сверьте его ключ с тем, что показывает сервер, и подтвердите."
        },
        tone = if (prompt.mismatch) Tone.Danger else Tone.Warning,
    )
    Section(null) {
        ValueRow("Ключ сервера", prompt.fingerprint, mono = true)
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.s)) {
        PrimaryButton(if (prompt.mismatch) "Принять новый ключ" else "Доверять", onClick = onTrust)
        SecondaryButton("Отмена", onClick = onCancel)
    }
}
