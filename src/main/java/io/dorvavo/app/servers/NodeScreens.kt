package io.dorvavo.app.servers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import io.dorvavo.app.components.Banner
import io.dorvavo.app.components.ChangesBar
import io.dorvavo.app.components.ConfirmDialog
import io.dorvavo.app.components.Field
import io.dorvavo.app.components.LocalToaster
import io.dorvavo.app.components.PrimaryButton
import io.dorvavo.app.components.ProgressLine
import io.dorvavo.app.components.ScreenScaffold
import io.dorvavo.app.components.SecondaryButton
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
import io.dorvavo.desktop.model.NodeMode
import io.dorvavo.desktop.model.TransportType
import io.dorvavo.desktop.service.LocalAppContainer
import kotlinx.coroutines.launch

/** Стоящая нода на сервере: состояние, настройки с «Применить/Отменить», подключение. */
@Composable
fun NodeScreen(dest: Dest.Node) {
    val container = LocalAppContainer.current
    val navigator = LocalNavigator.current
    val toaster = LocalToaster.current
    val link = LocalServerLink.current
    // The model gets its coroutine scope from rememberScreenModel.
    val model = rememberScreenModel { NodeEditorModel(container, link, dest.server, dest.channel, quick = false, it) }
    val scope = rememberCoroutineScope()

    var confirmRemove by remember { mutableStateOf(false) }

    // Keyed on model, so the node is read once per screen model.
    LaunchedEffect(model) { model.load() }
    // Keyed on the flag, so the page goes back once, when remove has finished.
    LaunchedEffect(model.removed) {
        if (model.removed) navigator.back()
    }

    ScreenScaffold(
        title = "Нода ${dest.channel}",
        onBack = { navigator.back() },
        bottomBar = {
            ChangesBar(
                changes = model.changes,
                busy = model.busy,
                problem = model.problem,
                error = model.error,
                onDiscard = model::discard,
                onApply = model::apply,
            )
        },
    ) {
        // Without access a warning is shown, but the rest of the page is still drawn.
        if (!link.hasAccess(dest.server)) {
            Banner(
                "Нет доступа к серверу: войдите заново",
                tone = Tone.Warning,
                action = "К серверу",
                onAction = { navigator.open(Dest.Server(dest.server)) },
            )
        }
        // Nothing below is drawn until the node has been read.
        val node = model.saved ?: return@ScreenScaffold
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.s),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.s),
        ) {
            // Only "active" and "failed" get their own dot; any other state shows as off.
            StatusDot(if (node.state == "active") Status.On else if (node.state == "failed") Status.Error else Status.Off)
            Text(
                nodeStateText(node.state).replaceFirstChar(Char::uppercase),
                style = AppTheme.type.body,
                color = AppTheme.colors.textSecondary,
            )
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.s),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.s),
        ) {
            SecondaryButton("Подключить себе", onClick = model::connectHere, icon = Icons.Rounded.PlayArrow)
            // Launched on the screen's scope, not through the model's single job, so a running job
            // does not block it.
            SecondaryButton(
                "Поделиться",
                onClick = { scope.launch { AdoptAndOpenTask(model, navigator, toaster)() } },
                icon = Icons.Rounded.Share,
            )
        }
        Section(null) {
            ValueRow("Адрес", "${model.host}:${node.port}", mono = true)
        }
        NodeFields(model)
        TextAction("Удалить ноду", onClick = { confirmRemove = true }, color = AppTheme.colors.danger)
    }

    if (confirmRemove) {
        ConfirmDialog(
            title = "Удалить ноду?",
            text = "Нода остановится и пропадёт с сервера, а её профиль — с этого устройства.",
            confirm = "Удалить",
            danger = true,
            onConfirm = {
                confirmRemove = false
                model.remove()
            },
            onDismiss = { confirmRemove = false },
        )
    }
}

/** Новая нода на сервере: настройки (кроме быстрой установки), установка и проверка. */
@Composable
fun NewNodeScreen(dest: Dest.NewNode) {
    val container = LocalAppContainer.current
    val navigator = LocalNavigator.current
    val link = LocalServerLink.current
    // A null channel makes the model treat the node as new.
    val model = rememberScreenModel { NodeEditorModel(container, link, dest.server, null, dest.quick, it) }

    // replaceTop: Back from the node does not return to the finished form.
    LaunchedEffect(model.done) {
        model.done?.let { navigator.replaceTop(it) }
    }

    ScreenScaffold(
        title = if (dest.quick) "Быстрая нода" else "Новая нода",
        onBack = { navigator.back() },
        bottomBar = {
            Column(
                modifier = Modifier.fillMaxWidth().padding(AppTheme.spacing.page),
                verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.s),
            ) {
                val busy = model.busy
                val failed = model.verifyFailed
                // Busy wins over a failed check, and the install button shows only when neither
                // applies.
                when {
                    busy != null -> ProgressLine(busy, onDetails = { navigator.open(Dest.Logs) })

                    // The node is installed but did not prove itself.
                    failed != null -> {
                        Banner(failed, tone = Tone.Danger, action = "Повторить", onAction = model::retryVerify)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.s)) {
                            SecondaryButton("Оставить как есть", onClick = model::keepAnyway)
                            TextAction("Удалить с сервера", onClick = model::removeFailed, color = AppTheme.colors.danger)
                        }
                    }

                    else -> PrimaryButton("Установить", onClick = model::install, modifier = Modifier.fillMaxWidth())
                }
            }
        },
    ) {
        if (!link.hasAccess(dest.server)) {
            Banner(
                "Нет доступа к серверу: войдите заново",
                tone = Tone.Warning,
                action = "К серверу",
                onAction = { navigator.open(Dest.Server(dest.server)) },
            )
        }
        // A quick install shows no fields, so the port stays blank (any free), the mode stays L4,
        // and no carriers or scripts are set.
        if (dest.quick) {
            Text(
                "Нода встанет с настройками по умолчанию: прямое подключение на свободном порту. " +
                    "Остальное можно поменять потом на её странице.",
                style = AppTheme.type.body,
                color = AppTheme.colors.textSecondary,
            )
        } else {
            Field(value = model.port, onValueChange = { model.port = it }, label = "Порт", placeholder = "любой свободный", keyboardType = KeyboardType.Number)
            NodeFields(model)
        }
        Field(value = model.name, onValueChange = { model.name = it }, label = "Имя на этом устройстве")
        // Errors show in the page body here; the node page shows them in its changes bar.
        model.error?.let { Banner(it, tone = Tone.Danger) }
    }
}

/** Режим, транспорты и скрипты ноды. */
@Composable
private fun NodeFields(model: NodeEditorModel) {
    model.notice?.let { Banner(it, tone = Tone.Info) }

    Section("Режим") {
        Column(
            Modifier.fillMaxWidth().padding(AppTheme.spacing.l),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.s),
        ) {
            Segmented(
                options = NodeMode.entries,
                selected = model.mode,
                onSelect = { model.mode = it },
                label = { it.label },
            )
            Text(model.mode.about, style = AppTheme.type.bodySmall, color = AppTheme.colors.textSecondary)
        }
    }

    // The port field is shown only for a read node; the new-node form shows its own above these
    // fields.
    if (model.saved != null) {
        Field(value = model.port, onValueChange = { model.port = it }, label = "Порт", keyboardType = KeyboardType.Number)
    }

    Section("Транспорты") {
        Column(
            Modifier.fillMaxWidth().padding(AppTheme.spacing.l),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.s),
        ) {
            NodeEditorModel.CARRIERS.forEach { type ->
                Field(
                    value = model.carrier(type),
                    onValueChange = { model.setCarrier(type, it) },
                    label = type.title,
                    mono = true,
                )
                when (type) {
                    TransportType.CUPSONLINE -> TextAction("Создать комнаты", onClick = model::createCupsRooms)
                    TransportType.MAILRU -> TextAction("Создать документ", onClick = model::createMailruDocument)
                    TransportType.VYANDEX -> TextAction("Создать документ", onClick = model::createYandexDocument)
                    else -> {}
                }
            }
            // One button checks every filled document carrier at once.
            TextAction("Проверить документ", onClick = model::checkDocument)
        }
    }

    Section("Скрипты") {
        Column(
            Modifier.fillMaxWidth().padding(AppTheme.spacing.l),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.s),
        ) {
            NodeEditorModel.SCRIPTS.forEach { id ->
                Field(
                    value = model.script(id),
                    onValueChange = { model.setScript(id, it) },
                    label = when (id) {
                        NodeEditorModel.TELEMOST -> "Телемост"
                        NodeEditorModel.BOARD -> "Доска"
                        else -> "Авито"
                    },
                    mono = true,
                )
                // Anything other than Telemost and the board falls to Avito, the last of SCRIPTS.
                when (id) {
                    NodeEditorModel.TELEMOST -> TextAction("Создать встречу", onClick = model::createTelemost)
                    NodeEditorModel.BOARD -> TextAction("Создать доску", onClick = model::createBoard)
                    else -> TextAction("Создать комнаты", onClick = model::createAvitoRooms)
                }
            }
        }
    }
}
