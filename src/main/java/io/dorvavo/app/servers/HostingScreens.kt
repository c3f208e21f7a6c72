/*
 * Two Compose screens for nodes that run on ordinary PHP hosting. NewHostingScreen is a form over
 * HostingSetupModel: each field writes straight into a model property, and the bottom bar picks
 * one action panel from the model's done, busy, verifyFailed and error values. When setup
 * finishes, it replaces the current destination with the one held in done. HostingScreen finds its
 * profile in the container's profile list and shows the state held by HostingNodeModel. It also
 * drives the container's shared connection, sharing, node start and stop, and removal from the app
 * behind a confirmation dialog.
 */
package io.dorvavo.app.servers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import io.dorvavo.app.components.Banner
import io.dorvavo.app.components.Chip
import io.dorvavo.app.components.ConfirmDialog
import io.dorvavo.app.components.Collapsible
import io.dorvavo.app.components.Field
import io.dorvavo.app.components.LocalToaster
import io.dorvavo.app.components.PrimaryButton
import io.dorvavo.app.components.ProgressLine
import io.dorvavo.app.components.RowItem
import io.dorvavo.app.components.ScreenScaffold
import io.dorvavo.app.components.Section
import io.dorvavo.app.components.SecondaryButton
import io.dorvavo.app.components.SecretField
import io.dorvavo.app.components.Segmented
import io.dorvavo.app.components.Status
import io.dorvavo.app.components.StatusDot
import io.dorvavo.app.components.TextAction
import io.dorvavo.app.components.Tone
import io.dorvavo.app.components.Toggle
import io.dorvavo.app.components.ValueRow
import io.dorvavo.app.nav.Dest
import io.dorvavo.app.shell.LocalNavigator
import io.dorvavo.app.shell.connectAsClient
import io.dorvavo.app.shell.rememberScreenModel
import io.dorvavo.app.theme.AppTheme
import io.dorvavo.desktop.model.PhpHosts
import io.dorvavo.desktop.model.PhpMessages
import io.dorvavo.desktop.model.TransportType
import io.dorvavo.desktop.model.isActive
import io.dorvavo.desktop.model.profile
import io.dorvavo.desktop.service.LocalAppContainer

/**
 * Keeps no input of its own apart from the model: every field reads a model property on each
 * recomposition and writes it back from its change callback, so all entered values live in
 * HostingSetupModel.
 */
@Composable
fun NewHostingScreen() {
    val container = LocalAppContainer.current
    val navigator = LocalNavigator.current
    val model = rememberScreenModel { HostingSetupModel(container, it) }
    // busy and done are read once per composition, so the effect key and the branch choice below
    // both see the same values.
    val busy = model.busy
    val done = model.done

    // Установилось и показывать нечего — уходим сразу.
    // Если есть, что сказать, — нижняя панель (bottomBar) показывает это сама.
    LaunchedEffect(done) {
        // Because the effect is keyed on done, it runs again whenever done changes; when a
        // securityNote exists, navigation waits for the "Готово" button in the bottom bar.
        if (done != null && model.securityNote == null) {
            navigator.replaceTop(done)
        }
    }

    ScreenScaffold(
        title = "Нода без сервера",
        onBack = { navigator.back() },
        bottomBar = {
            Column(
                modifier = Modifier.fillMaxWidth().padding(AppTheme.spacing.page),
                verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.s),
            ) {
                // Branch order sets priority: done, then busy, then verifyFailed, then error with
                // canRemove, then the plain action; for example, with both busy and error set the
                // progress line wins here, while the error still shows as a banner at the end of
                // the content.
                when {
                    done != null -> {
                        // Нода установлена, но есть предупреждение: показываем его до перехода к ноде.
                        val note = model.securityNote
                        // With no note, the effect above already calls replaceTop, so the fallback
                        // text is only what shows until that navigation takes effect.
                        Banner(
                            note ?: "Нода работает",
                            tone = Tone.Warning,
                        )
                        PrimaryButton("Готово", modifier = Modifier.fillMaxWidth(), onClick = {
                            navigator.replaceTop(done)
                        })
                    }

                    // The details action does not stop the work here; it only opens the logs screen.
                    // While the site or the proof is awaited, "Не ждать" ends the wait with its error.
                    busy != null -> {
                        ProgressLine(
                            busy,
                            onDetails = { navigator.open(Dest.Logs) },
                        )
                        if (model.waiting) TextAction("Не ждать", onClick = { model.stopWaiting() })
                    }

                    // Offers two ways out of a failed check: keepAnyway, or removeFailed, which is
                    // offered only when the model reports canRemove.
                    model.verifyFailed != null -> {
                        // Нода поставлена, но проверить её не вышло.
                        Banner(
                            model.verifyFailed!!,
                            tone = Tone.Danger,
                            action = "Повторить",
                            onAction = { model.retryVerify() },
                        )
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.s),
                        ) {
                            SecondaryButton("Оставить как есть", onClick = { model.keepAnyway() })
                            if (model.canRemove) {
                                TextAction(
                                    "Удалить с хостинга",
                                    color = AppTheme.colors.danger,
                                    onClick = { model.removeFailed() },
                                )
                            }
                        }
                    }

                    // An error without canRemove does not match this branch and falls to the
                    // default button, so the user sees the danger banner in the content plus the
                    // normal install button; with canRemove, "Повторить" calls the same install().
                    model.error != null && model.canRemove -> {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.s),
                        ) {
                            PrimaryButton("Повторить", onClick = { model.install() })
                            TextAction(
                                "Удалить с хостинга",
                                color = AppTheme.colors.danger,
                                onClick = { model.removeFailed() },
                            )
                        }
                    }

                    else -> PrimaryButton(
                        if (model.existing) "Подключить ноду" else "Установить",
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { model.install() },
                    )
                }
            }
        },
    ) {
        Text(
            "Нода на обычном хостинге с PHP, даже на бесплатном.",
            style = AppTheme.type.body,
            color = AppTheme.colors.textSecondary,
        )

        // Режим: залить ноду по FTP или подключить уже залитую.
        Segmented(
            options = listOf(false, true),
            selected = model.existing,
            onSelect = { model.existing = it },
            label = { if (it) "Уже залита" else "Залить по FTP" },
        )

        // In "already uploaded" mode a site change goes through onExistingAddress instead of a
        // plain assignment as in the FTP branch below, so any extra handling of the address
        // happens in the model.
        if (model.existing) {
            Field(
                value = model.site,
                onValueChange = { model.onExistingAddress(it) },
                label = "Адрес сайта или страницы ноды",
                placeholder = "https://ваш-сайт.ru",
            )
            Field(
                value = model.token,
                onValueChange = { model.token = it },
                label = "Ключ доступа",
                mono = true,
            )
        } else {
            // preset is read once per composition; its note is shown under the host field only
            // while the model exposes a non-null preset.
            val preset = model.preset
            Field(
                value = model.ftpHost,
                onValueChange = { model.ftpHost = it },
                label = "Адрес FTP-сервера",
                placeholder = "ftpupload.net",
            )
            if (preset != null) {
                Text(preset.note, style = AppTheme.type.bodySmall, color = AppTheme.colors.textSecondary)
            }
            Field(value = model.ftpUser, onValueChange = { model.ftpUser = it }, label = "Логин FTP")
            SecretField(
                value = model.ftpPassword,
                onValueChange = { model.ftpPassword = it },
                label = "Пароль FTP",
            )
            Field(
                value = model.site,
                onValueChange = { model.site = it },
                label = "Адрес сайта",
                placeholder = "https://ваш-сайт.ru",
            )
        }

        // Папку сайта выбирает человек из предложенных вариантов.
        if (model.folderChoices.isNotEmpty()) {
            // The folder question appears only while folderChoices is non-empty; every chip is
            // drawn unselected, and a tap hands the name to chooseFolder instead of setting the
            // folder field directly.
            Text(
                "Какая папка на хостинге — сайт?",
                style = AppTheme.type.title,
                color = AppTheme.colors.text,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.s),
            ) {
                model.folderChoices.forEach { name ->
                    Chip(name, selected = false, onClick = { model.chooseFolder(name) })
                }
            }
        }

        Section(title = "Транспорт") {
            Column(
                modifier = Modifier.fillMaxWidth().padding(AppTheme.spacing.l),
                verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.m),
            ) {
                // The carrier options come from PhpHosts.carriers, and the chosen value is stored
                // on the model as a TransportType.
                Segmented(
                    options = PhpHosts.carriers,
                    selected = model.carrier,
                    onSelect = { model.carrier = it },
                    label = { it.title },
                )
                // The link field is only hidden when another carrier is picked; this screen does
                // not clear model.mailru.
                if (model.carrier == TransportType.MAILRU) {
                    // Для Mail.ru нужна публичная ссылка.
                    Field(
                        value = model.mailru,
                        onValueChange = { model.mailru = it },
                        label = "Публичная ссылка Mail.ru",
                        mono = true,
                    )
                }
            }
        }

        Section(title = null) {
            Collapsible(title = "Дополнительно") {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(AppTheme.spacing.l),
                    verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.m),
                ) {
                    Field(value = model.name, onValueChange = { model.name = it }, label = "Имя на этом устройстве")
                    // These fields apply only to FTP upload, so they are hidden in "already
                    // uploaded" mode.
                    if (!model.existing) {
                        // The port is held as raw text, exactly as typed.
                        Field(
                            value = model.ftpPort,
                            onValueChange = { model.ftpPort = it },
                            label = "Порт FTP",
                            keyboardType = KeyboardType.Number,
                        )
                        Field(
                            value = model.folder,
                            onValueChange = { model.folder = it },
                            label = "Папка сайта",
                            placeholder = "htdocs",
                        )
                        Field(
                            value = model.chosenToken,
                            onValueChange = { model.chosenToken = it },
                            label = "Свой ключ доступа",
                            mono = true,
                        )
                        Toggle(
                            title = "Разрешить FTP без шифрования",
                            checked = model.plainFtp,
                            onCheckedChange = { model.plainFtp = it },
                            subtitle = "Только если хостинг не умеет иначе: пароль пойдёт открытым текстом",
                        )
                    }
                }
            }
        }

        // Shown whatever branch the bottom bar chose, so an error stays visible next to the retry
        // or install button.
        model.error?.let {
            Banner(it, tone = Tone.Danger)
        }
    }
}

/**
 * Shows one hosted node's profile: its status, site, transport and key, connection controls, node
 * actions, and removal from this device.
 */
@Composable
fun HostingScreen(dest: Dest.Hosting) {
    val container = LocalAppContainer.current
    val navigator = LocalNavigator.current
    val toaster = LocalToaster.current
    // The model is created for the profile id from the destination, so the same model serves as
    // long as this screen stays in the back stack.
    val model = rememberScreenModel { HostingNodeModel(container, dest.profile, it) }
    // Both values are collected from the container, so the screen recomposes when the profile list
    // or the shared connection changes.
    val profiles by container.profiles.profiles.collectAsState()
    val connection by container.connection.state.collectAsState()
    var confirmRemove by remember { mutableStateOf(false) }

    // Composes nothing when the profile is missing from the list or has no phpNode. Everything
    // below is skipped then, including the refresh effect and the confirmation dialog.
    val profile = profiles.firstOrNull { it.id == dest.profile } ?: return
    val phpNode = profile.phpNode ?: return

    // Keyed on the model, so refresh runs once per model instance and not on every recomposition.
    LaunchedEffect(model) { model.refresh() }

    ScreenScaffold(title = profile.name, onBack = { navigator.back() }) {
        val state = model.state
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.s),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null state means nothing is known yet and shows Off; a known state shows On when
            // running and Error otherwise.
            StatusDot(
                when {
                    state == null -> Status.Off
                    state.running -> Status.On
                    else -> Status.Error
                },
            )
            // Only the first character of the status text is uppercased, so a returned "abc def"
            // is shown as "Abc def".
            Text(
                state?.let { PhpMessages.nodeStatus(it).replaceFirstChar(Char::uppercase) }
                    ?: "Состояние неизвестно",
                style = AppTheme.type.body,
                color = AppTheme.colors.textSecondary,
            )
        }

        Section(title = null) {
            ValueRow("Сайт", phpNode.siteUrl.substringAfter("://"))
            ValueRow("Транспорт", profile.transport.title)
            // The copy action shows the toast right after copyToken returns, without checking any
            // result.
            ValueRow(
                title = "Ключ доступа",
                value = model.maskedToken,
                mono = true,
                onCopy = { model.copyToken(); toaster.show("Ключ скопирован") },
            )
        }

        // Counts as connected only when the shared connection is active and belongs to this
        // profile. An active connection to another profile still shows "Подключить себе" here.
        val connected = connection.isActive && connection.profile?.id == profile.id
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.s),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.s),
        ) {
            if (connected) {
                SecondaryButton(
                    "Отключить",
                    icon = Icons.Rounded.Stop,
                    onClick = { container.connection.disconnect() },
                )
            } else {
                SecondaryButton(
                    "Подключить себе",
                    icon = Icons.Rounded.PlayArrow,
                    onClick = { connectAsClient(container, profile) },
                )
            }
            SecondaryButton(
                "Поделиться",
                icon = Icons.Rounded.Share,
                onClick = { navigator.open(Dest.Give(profile.id)) },
            )
        }

        Section(title = "Нода на хостинге") {
            // Matches only a known, stopped node. While the state is null, the stop item is shown,
            // so an unknown node offers stopping rather than starting.
            if (state?.running == false) {
                // Every item in this section is disabled while model.busy is non-null, so only one
                // node action runs at a time from this screen.
                RowItem(
                    title = "Запустить ноду",
                    enabled = model.busy == null,
                    onClick = { model.start() },
                )
            } else {
                RowItem(
                    title = "Остановить ноду",
                    subtitle = "Подключение через неё перестанет работать",
                    enabled = model.busy == null,
                    onClick = { model.stop() },
                )
            }
            RowItem(
                title = "Панель ноды",
                subtitle = "Её страница в браузере: журнал, запуск и остановка",
                enabled = model.busy == null,
                onClick = { model.openPanel() },
            )
            RowItem(
                title = "Обновить состояние",
                enabled = model.busy == null,
                onClick = { model.refresh() },
            )
        }

        // The progress line and the error banner sit below the actions; unlike the setup screen,
        // there is no link to details here.
        model.busy?.let { ProgressLine(it) }
        model.error?.let { Banner(it, tone = Tone.Danger) }

        // Only raises the local flag; the dialog itself is drawn outside the scaffold so it
        // overlays the whole screen.
        TextAction(
            "Убрать из приложения",
            color = AppTheme.colors.danger,
            onClick = { confirmRemove = true },
        )
    }

    if (confirmRemove) {
        // Confirming closes the dialog, calls model.forget and then navigates back. This path does
        // not stop the node on the hosting, as the dialog text tells the user.
        ConfirmDialog(
            title = "Убрать ноду из приложения?",
            text = "Профиль пропадёт с этого устройства. Сама нода на хостинге продолжит работать: остановить её можно здесь заранее или в её панели.",
            confirm = "Убрать",
            danger = true,
            onConfirm = {
                confirmRemove = false
                model.forget()
                navigator.back()
            },
            onDismiss = { confirmRemove = false },
        )
    }
}
