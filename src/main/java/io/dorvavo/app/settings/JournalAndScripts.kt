/*
 * Renders two Compose settings screens. The first is a log journal that merges three log streams
 * and shows them filtered, searched and optionally masked. The second manages installed JS
 * transports: it imports, updates, rolls back, toggles and deletes them. Both screens read shared
 * state from the app container through composition locals and write back through the container's
 * services, so they keep only dialog and form state themselves. Importing runs in a bottom sheet
 * in two steps: it fetches or picks a bundle, has the platform inspect it against an author key
 * and shows the verdict, and only then installs the same bytes. The suspend helpers at the end
 * wrap the updater calls and report each outcome as a toast.
 */
package io.dorvavo.app.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import io.dorvavo.app.components.Banner
import io.dorvavo.app.components.Collapsible
import io.dorvavo.app.components.ConfirmDialog
import io.dorvavo.app.components.Field
import io.dorvavo.app.components.IconAction
import io.dorvavo.app.components.LocalToaster
import io.dorvavo.app.components.PrimaryButton
import io.dorvavo.app.components.ProgressLine
import io.dorvavo.app.components.RowItem
import io.dorvavo.app.components.ScreenScaffold
import io.dorvavo.app.components.SecondaryButton
import io.dorvavo.app.components.Section
import io.dorvavo.app.components.Segmented
import io.dorvavo.app.components.Sheet
import io.dorvavo.app.components.TextAction
import io.dorvavo.app.components.Toaster
import io.dorvavo.app.components.Toggle
import io.dorvavo.app.components.Tone
import io.dorvavo.app.components.ValueRow
import io.dorvavo.app.platform.LocalScrollbars
import io.dorvavo.app.shell.LocalNavigator
import io.dorvavo.app.text.Redact
import io.dorvavo.app.theme.AppTheme
import io.dorvavo.desktop.model.InstalledScript
import io.dorvavo.desktop.model.LogLevel
import io.dorvavo.desktop.model.ScriptSource
import io.dorvavo.desktop.model.ScriptUpdateMessages
import io.dorvavo.desktop.model.ScriptUpdateReport
import io.dorvavo.desktop.service.AppContainer
import io.dorvavo.desktop.service.LocalAppContainer

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Parser for the verdict text returned by the platform's inspectTransport; here it is only read as
 * a tree, through parseToJsonElement and key lookups.
 */
private val json = Json { ignoreUnknownKeys = true }

/**
 * Each recomposition recomputes the visible lines from the current logs, filter and query. That
 * one list feeds the lazy list, the auto-scroll effect and the copy action, so what is copied
 * matches the filtered lines on screen.
 */
@Composable
fun JournalScreen() {
    val container = LocalAppContainer.current
    val navigator = LocalNavigator.current
    val toaster = LocalToaster.current
    // Settings arrive as collected state, so maskSensitive and logAutoScroll drive both the
    // rendering and the menu check marks. Changes made through settings.update come back through
    // this same flow.
    val settings by container.settings.settings.collectAsState()
    // Keyed on the container, so the combined flow is built once and not on every recomposition.
    // The three sources are merged in time order by mergeJournal.
    val logs by remember(container) {
        combine(
            container.connection.logs,
            container.nodeWizard.logs,
            container.phpHosting.logs
        ) { connection, nodeWizard, phpHosting -> mergeJournal(connection, nodeWizard, phpHosting) }
    }.collectAsState(emptyList())

    // Query and filter are kept in saveable state and survive when this screen's saved state is
    // restored; the menu flag uses plain remember and starts closed again.
    var query by rememberSaveable { mutableStateOf("") }
    var filter by rememberSaveable { mutableStateOf(JournalFilter.All) }
    var menuOpen by remember { mutableStateOf(false) }

    // journalLines receives the merged logs, the filter and the query, and its result is not
    // cached between recompositions.
    val visible = journalLines(logs, filter, query)
    val listState = rememberLazyListState()
    // Keyed on the line count and the auto-scroll setting, so it restarts when lines are added or
    // removed or when auto-scroll is switched. With 40 visible lines it jumps to index 39; an
    // empty list is skipped, since lastIndex would be -1.
    LaunchedEffect(visible.size, settings.logAutoScroll) {
        if (settings.logAutoScroll && visible.isNotEmpty()) {
            listState.scrollToItem(visible.lastIndex)
        }
    }

    // Every menu item first sets menuOpen to false and then acts, so the dropdown closes before
    // the toast or settings change happens.
    ScreenScaffold(
        title = "Журнал",
        onBack = { navigator.back() },
        // The list scrolls itself; inside a scrolling page it would get no height.
        scroll = false,
        actions = {
            Box {
                IconAction(Icons.Rounded.MoreVert, "Ещё", { menuOpen = true })
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // Copies exactly the visible lines, passing maskSensitive to journalText, and
                    // the toast reports how many lines were copied.
                    DropdownMenuItem(
                        text = { Text("Скопировать журнал") },
                        onClick = {
                            menuOpen = false
                            container.platform.setClipboardText(
                                journalText(visible, settings.maskSensitive)
                            )
                            toaster.show("Скопировано строк: ${visible.size}")
                        }
                    )
                    // Clears all three sources that feed the combined flow; once they emit empty
                    // lists the screen shows its empty-journal text.
                    DropdownMenuItem(
                        text = { Text("Очистить вкладку") },
                        onClick = {
                            menuOpen = false
                            container.connection.clearLogs()
                            container.nodeWizard.clearLogs()
                            container.phpHosting.clearLogs()
                        }
                    )
                    // The flip is computed from the settings value that update hands in, not from
                    // the one captured at composition.
                    DropdownMenuItem(
                        text = {
                            Text((if (settings.logAutoScroll) "✓ " else "") + "Автопрокрутка")
                        },
                        onClick = {
                            menuOpen = false
                            container.settings.update {
                                it.copy(logAutoScroll = !it.logAutoScroll)
                            }
                        }
                    )
                    // Same toggle pattern for masking; the check-mark prefix reflects the
                    // collected settings value.
                    DropdownMenuItem(
                        text = {
                            Text(
                                (if (settings.maskSensitive) "✓ " else "") +
                                    "Скрывать адреса и ключи"
                            )
                        },
                        onClick = {
                            menuOpen = false
                            container.settings.update {
                                it.copy(maskSensitive = !it.maskSensitive)
                            }
                        }
                    )
                }
            }
        }
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(vertical = AppTheme.spacing.s),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.s)
        ) {
            Field(query, { query = it }, "Поиск в журнале")
            Segmented(
                options = JournalFilter.entries,
                selected = filter,
                onSelect = { filter = it },
                label = { it.label }
            )
            // The empty text tells apart a journal with no lines at all from one whose lines are
            // all hidden by the filter or query.
            if (visible.isEmpty()) {
                Text(
                    text = if (logs.isEmpty()) "Журнал пуст" else "Нет строк под фильтр",
                    style = AppTheme.type.body,
                    color = AppTheme.colors.textSecondary
                )
            } else {
                // weight(1f) gives the list the Column's leftover height, which the lazy list
                // needs to measure in a page that does not scroll.
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    // One selection container around the whole list lets a selection span several
                    // lines.
                    SelectionContainer {
                        LazyColumn(
                            state = listState,
                            modifier = Modifier.fillMaxSize()
                        ) {
                            // Masking is applied per line at render time, so the stored logs keep
                            // their raw text and turning masking off shows it again.
                            items(visible) { line ->
                                val text = if (settings.maskSensitive) Redact.apply(line.text) else line.text
                                // A when expression with no else must cover every LogLevel, so a
                                // new level needs a colour here before this compiles.
                                val color = when (line.level) {
                                    LogLevel.Error ->
                                        AppTheme.colors.danger
                                    LogLevel.Warning ->
                                        AppTheme.colors.warning
                                    LogLevel.Success ->
                                        AppTheme.colors.success
                                    LogLevel.Debug ->
                                        AppTheme.colors.textSecondary
                                    LogLevel.Info ->
                                        AppTheme.colors.text
                                }
                                Text(
                                    text = text,
                                    style = AppTheme.type.mono,
                                    color = color,
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }
                        }
                    }
                    // The scrollbar shares listState with the list, so it follows the same
                    // position, including the auto-scroll jumps.
                    LocalScrollbars.current.Vertical(
                        listState,
                        Modifier.align(Alignment.CenterEnd)
                    )
                }
            }
        }
    }
}

/**
 * Lists installed transports in two groups, user-added and built-in, drawing both with the same
 * row lambda. Update and delete go through nullable dialog state: setting toUpdate or toDelete to
 * a script shows its dialog, and setting it back to null closes it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ScriptsScreen() {
    val container = LocalAppContainer.current
    val navigator = LocalNavigator.current
    val toaster = LocalToaster.current
    val scope = rememberCoroutineScope()
    // Scripts, reports and busy come from separate flows; each row joins them by script id,
    // looking up its report and whether its id is in the busy set.
    val scripts by container.scripts.scripts.collectAsState()
    val reports by container.scriptUpdater.reports.collectAsState()
    val busy by container.scriptUpdater.busy.collectAsState()
    val settings by container.settings.settings.collectAsState()

    var showAdd by remember { mutableStateOf(false) }
    var toUpdate by remember { mutableStateOf<InstalledScript?>(null) }
    var toDelete by remember { mutableStateOf<InstalledScript?>(null) }
    // Счётчик, чтобы перерисовать «вернуть версию» после обновления или отката.
    var rollVersion by remember { mutableStateOf(0) }

    // Leaves the screen whenever the experimental setting is off, including on first composition,
    // so the screen stays open only while that setting is on.
    LaunchedEffect(settings.experimental) {
        if (!settings.experimental) navigator.back()
    }

    ScreenScaffold(title = "Транспорты на JS", onBack = { navigator.back() }) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.s),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.s)
        ) {
            PrimaryButton("Импортировать", { showAdd = true })
            // Enabled only while the busy set is empty, so a full check cannot start while any
            // single script is being worked on.
            SecondaryButton("Проверить обновления", {
                scope.launch {
                    checkAllScripts(container, toaster)
                }
            }, enabled = busy.isEmpty())
        }

        // own uses the exact negation of this predicate, so each script lands in exactly one list.
        // A bundled script counts as built-in even when it is not official.
        val builtIn = scripts.filter { it.official || it.source == ScriptSource.Bundled }
        val own = scripts.filter { !(it.official || it.source == ScriptSource.Bundled) }

        // A composable lambda, so both groups render identical rows, and each row reads reports
        // and busy at the time it is drawn.
        val row: @Composable (InstalledScript) -> Unit = { script ->
            val report = reports[script.id]
            val working = script.id in busy
            Section(title = script.name) {
                // The origin text is chosen by the official flag alone, independent of the list
                // the script was sorted into; a blank version is shown as a dash.
                val origin = if (script.official) "DorvaVo" else "Сторонний"
                Toggle(
                    "$origin · версия ${script.version.ifBlank { "—" }}",
                    checked = script.enabled,
                    onCheckedChange = { on -> container.scripts.setEnabled(script.id, on) },
                    subtitle = if (script.hasSettings) {
                        "Настраивается в профиле, где используется"
                    } else {
                        null
                    }
                )
                // Shows at most one status row. An available update gets an offer; otherwise a
                // blocked or failed report gets the message mapped from its code, and a missing
                // report gets neither.
                if (report != null && report.available) {
                    RowItem(
                        title = "Доступна ${report.latest}",
                        trailing = {
                            TextAction("Обновить", onClick = { toUpdate = script }, enabled = !working)
                        }
                    )
                } else if (report != null && (report.blocked || report.failed)) {
                    RowItem(ScriptUpdateMessages.failure(report.code))
                }
                if (working) {
                    RowItem("Работаю…")
                }
                // Откат к сохранённой предыдущей версии.
                if (rollVersion >= 0 && container.scripts.hasPrevious(script.id)) {
                    // The counter comparison is always true, but reading rollVersion here
                    // subscribes this row to it. Bumping the counter after an update or rollback
                    // therefore makes hasPrevious run again on the next recomposition.
                    RowItem(
                        title = "Вернуть предыдущую версию",
                        onClick = {
                            scope.launch {
                                // The counter is bumped only after the rollback call returns, so
                                // the re-check of hasPrevious sees the result of the rollback.
                                rollbackScript(container, script, toaster)
                                rollVersion++
                            }
                        },
                        enabled = !working
                    )
                }
                // The row shows the short fingerprint, but the copy action puts the full
                // fingerprint on the clipboard.
                ValueRow(
                    title = "Отпечаток ключа",
                    value = script.shortFingerprint,
                    mono = true,
                    onCopy = {
                        container.platform.setClipboardText(script.fingerprint)
                        toaster.show("Отпечаток скопирован")
                    }
                )
                ValueRow("Источник", script.source.label)
                if (script.hasSettings) {
                    // Opens the script's settings for the selected profile, passing an empty
                    // string through orEmpty when no profile id is set.
                    RowItem(
                        title = "Настройки в выбранном профиле",
                        onClick = { scope.launch { container.scriptSettings.open(script, settings.selectedProfileId.orEmpty()) } }
                    )
                }
                // Only arms the confirm dialog; nothing is removed until the dialog is confirmed.
                RowItem(title = "Удалить", onClick = { toDelete = script })
            }
        }

        if (own.isEmpty()) {
            Text(
                "Своих транспортов пока нет. Импортируйте из GitHub или файла.",
                style = AppTheme.type.body,
                color = AppTheme.colors.textSecondary
            )
        } else {
            own.forEach { script -> row(script) }
        }

        // The auto-update toggle sits in a collapsible block above the built-in rows and appears
        // only when at least one built-in script exists.
        if (builtIn.isNotEmpty()) {
            Section(title = null) {
                Collapsible("Транспорты DorvaVo (${builtIn.size})") {
                    Toggle(
                        "Обновлять автоматически",
                        checked = settings.autoUpdateScripts,
                        onCheckedChange = { v -> container.settings.update { it.copy(autoUpdateScripts = v) } },
                        subtitle = "Подписанные ключом DorvaVo, без смены формата обмена"
                    )
                }
            }
            builtIn.forEach { script -> row(script) }
        }

        Text(
            "JS-транспорт работает без песочницы: полный доступ к сети. " +
                "Ставьте только от авторов, которым доверяете.",
            style = AppTheme.type.bodySmall,
            color = AppTheme.colors.warning
        )
    }

    // The sheet closes itself through this callback, both on dismiss and after a successful
    // install.
    if (showAdd) AddScriptSheet { showAdd = false }

    // If no report exists for the chosen script, toUpdate is cleared and no dialog is shown, so an
    // update is never offered without version data.
    toUpdate?.let { script ->
        val report = reports[script.id] ?: run {
            toUpdate = null
            return@let
        }
        // report.official picks the signing line: the official-key text or the author's short
        // fingerprint.
        val key = if (report.official) {
            "Подписано ключом DorvaVo."
        } else {
            "Подписано тем же ключом автора (${script.shortFingerprint})."
        }
        // A change to the exchange format adds a warning paragraph, swaps the confirm label and
        // marks the dialog as dangerous.
        val wire = if (report.wireBreak) {
            "\n\nОбновление меняет формат обмена: нода должна получить такое же, " +
                "иначе связи не будет."
        } else {
            ""
        }
        // For current "" and latest "1.4" the body starts "— → 1.4". It is followed by the notes
        // when they are not blank, then the format warning, then the key line, each after a blank
        // line.
        ConfirmDialog(
            title = "Обновить «${script.name}»?",
            text = "${report.current.ifBlank { "—" }} → ${report.latest}" +
                (if (report.notes.isNotBlank()) "\n\n${report.notes}" else "") +
                wire + "\n\n$key",
            confirm = if (report.wireBreak) "Всё равно обновить" else "Обновить",
            onConfirm = {
                toUpdate = null
                scope.launch {
                    // toUpdate was cleared before launching, so the dialog closes at once. The
                    // report's wireBreak flag is passed on to the updater, and the counter is
                    // bumped after the call returns.
                    applyScriptUpdate(container, script, report, toaster)
                    rollVersion++
                }
            },
            onDismiss = { toUpdate = null },
            danger = report.wireBreak
        )
    }

    // Deletion runs directly in the confirm handler, not in the coroutine scope.
    toDelete?.let { script ->
        ConfirmDialog(
            title = "Удалить «${script.name}»?",
            text = "Профили с этим транспортом перестанут подключаться.",
            confirm = "Удалить",
            onConfirm = {
                toDelete = null
                container.scripts.delete(script.id)
            },
            onDismiss = { toDelete = null },
            danger = true
        )
    }
}

/**
 * Works in two steps. While preview is null it takes a link or a file plus an optional author key.
 * Once inspect fills preview, it shows the verdict and offers to install the pending bundle, and
 * the author key is read again at install time.
 */
@Composable
private fun AddScriptSheet(onClose: () -> Unit) {
    val container = LocalAppContainer.current
    val platform = container.platform
    val scope = rememberCoroutineScope()
    var link by remember { mutableStateOf("") }
    var keyHex by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var preview by remember { mutableStateOf<ScriptPreview?>(null) }
    // То, что скачали: уходит в установку, если пользователь даёт добро.
    var pendingBytes by remember { mutableStateOf(ByteArray(0)) }
    var pendingSignature by remember { mutableStateOf(ByteArray(0)) }
    var pendingSource by remember { mutableStateOf(ScriptSource.GitHub) }
    var pendingUrl by remember { mutableStateOf("") }

    // Пустое поле ключа означает ключ DorvaVo.
    fun authorKey(): String = keyHex.trim().ifBlank { platform.officialScriptKey }

    // Stores the bundle before validating it, so the pending fields hold the last inspected bundle
    // even when inspection fails. Only a verdict whose "ok" field is true moves the sheet to the
    // review step.
    fun inspect(bytes: ByteArray, signature: ByteArray, source: ScriptSource, url: String) {
        pendingBytes = bytes
        pendingSignature = signature
        pendingSource = source
        pendingUrl = url
        // An exception from inspectTransport or from parsing, or a top-level value that is not an
        // object, becomes a null verdict and so the generic error text.
        val verdict = runCatching {
            json.parseToJsonElement(platform.inspectTransport(bytes, signature, authorKey())).jsonObject
        }.getOrNull()
        if (verdict != null && verdict["ok"]?.jsonPrimitive?.booleanOrNull == true) {
            error = null
            // Missing string fields become empty and missing booleans false. valid is true only
            // when the signature value is exactly "valid", and params counts the array entries,
            // giving 0 when the key is absent or is not an array.
            preview = ScriptPreview(
                name = verdict["name"]?.jsonPrimitive?.contentOrNull ?: "",
                version = verdict["version"]?.jsonPrimitive?.contentOrNull ?: "",
                fingerprint = verdict["fingerprint"]?.jsonPrimitive?.contentOrNull ?: "",
                official = verdict["official"]?.jsonPrimitive?.booleanOrNull == true,
                valid = verdict["signature"]?.jsonPrimitive?.contentOrNull == "valid",
                params = (verdict["params"] as? JsonArray)?.size ?: 0
            )
            return
        }
        // A verdict that parsed but is not ok shows its own error text when it has one.
        error = verdict?.get("error")?.jsonPrimitive?.contentOrNull ?: "Не удалось прочитать транспорт"
    }

    // The title follows the step: the import title while preview is null, the review title once it
    // is set.
    Sheet(onDismiss = onClose, title = if (preview == null) "Импорт транспорта" else "Проверьте транспорт") {
        Column(
            modifier = Modifier.fillMaxWidth().padding(AppTheme.spacing.l),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.m)
        ) {
            // Copied to a local val so that the non-null smart cast works in the else branch;
            // preview itself is a delegated state property.
            val shown = preview
            if (shown == null) {
                Field(
                    value = link,
                    onValueChange = { link = it; error = null },
                    label = "Ссылка на .js или .flux",
                    placeholder = "https://raw.githubusercontent.com/…",
                    mono = true
                )
                Field(
                    value = keyHex,
                    onValueChange = { keyHex = it },
                    label = "Ключ автора (hex); пусто — ключ DorvaVo",
                    mono = true
                )
                TextAction(
                    "Из файла…",
                    onClick = {
                        scope.launch {
                            // A null pick ends the coroutine without changing any state.
                            val picked = platform.pickBundleFile() ?: return@launch
                            // A file pick passes an empty signature and always marks the source
                            // File, whatever file was chosen. The signature check is left to
                            // inspectTransport with an empty signature.
                            inspect(picked, ByteArray(0), ScriptSource.File, "")
                        }
                    }
                )
                if (busy) {
                    ProgressLine(text = "Скачиваю…")
                } else {
                    // Enabled only for a non-blank link. The trimmed link is both downloaded and
                    // recorded as the source URL.
                    PrimaryButton(
                        "Проверить",
                        onClick = {
                            busy = true
                            error = null
                            scope.launch {
                                // Download failures become a message cut to 140 characters.
                                // inspect runs in onSuccess, outside the block that catches.
                                runCatching {
                                    platform.downloadTransport(link.trim())
                                }.onSuccess { transport ->
                                    inspect(
                                        transport.bytes,
                                        transport.signature,
                                        ScriptSource.GitHub,
                                        link.trim()
                                    )
                                }.onFailure {
                                    error = it.message?.take(140)
                                        ?: "Не удалось скачать транспорт"
                                }
                                // busy is reset after both branches, so the button comes back
                                // after success and after failure alike.
                                busy = false
                            }
                        },
                        enabled = link.isNotBlank(),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            } else {
                Section(title = null) {
                    ValueRow(
                        "Транспорт",
                        "${shown.name} · ${shown.version.ifBlank { "—" }}"
                    )
                    ValueRow(
                        "Подпись",
                        if (shown.valid) "верна" else "не совпадает"
                    )
                    ValueRow(
                        "Автор",
                        if (shown.official) "DorvaVo" else "сторонний"
                    )
                    // Only the first 16 characters are shown, in pairs: "a1b2c3d4e5f60718293a"
                    // becomes "a1 b2 c3 d4 e5 f6 07 18".
                    ValueRow(
                        "Отпечаток",
                        shown.fingerprint.chunked(2).take(8).joinToString(" "),
                        mono = true
                    )
                    ValueRow("Параметры", shown.params.toString())
                }
                // An invalid signature shows only the danger banner and no install button, so
                // installing is offered only for a valid verdict.
                if (!shown.valid) {
                    Banner(
                        "Подпись не совпадает с ключом автора: ставить нельзя. " +
                            "Проверьте ключ или источник",
                        tone = Tone.Danger
                    )
                } else {
                    Banner(
                        "Без песочницы: доверяйте только этому автору и отпечатку",
                        tone = Tone.Warning
                    )
                    if (busy) {
                        ProgressLine(text = "Устанавливаю…")
                    } else {
                        // Installs the exact bytes, signature, source and URL saved by inspect
                        // instead of fetching again.
                        PrimaryButton(
                            "Доверять и установить",
                            onClick = {
                                busy = true
                                error = null
                                scope.launch {
                                    runCatching {
                                        container.scripts.install(
                                            bytes = pendingBytes,
                                            signature = pendingSignature,
                                            authorKey = authorKey(),
                                            source = pendingSource,
                                            url = pendingUrl
                                        )
                                    }.onSuccess {
                                        // On success the sheet closes. On failure the error is cut
                                        // to 140 characters and the review stays up, so the user
                                        // can try again.
                                        onClose()
                                    }.onFailure {
                                        error = it.message?.take(140)
                                            ?: "Не удалось установить транспорт"
                                    }
                                    busy = false
                                }
                            },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }
            // One error banner serves both steps and appears below whichever step is shown.
            error?.let { Banner(it, tone = Tone.Danger) }
        }
    }
}

/**
 * Parsed view of an inspection verdict, held in sheet state while reviewing. Its fields are for
 * display only; the install call uses the pending bundle fields instead.
 */
private data class ScriptPreview(
    val name: String,
    val version: String,
    val fingerprint: String,
    val official: Boolean,
    val valid: Boolean,
    val params: Int
)

/**
 * checkAll returns the number of scripts that have updates: 0 toasts the all-fresh message, and 3
 * toasts the count 3.
 */
internal suspend fun checkAllScripts(container: AppContainer, toast: Toaster) {
    val count = container.scriptUpdater.checkAll()
    toast.show(
        if (count == 0) "Все транспорты свежие" else "Есть обновления: $count",
    )
}

/**
 * On success the toast names the version now installed, taken from the returned report's latest;
 * otherwise it shows the message mapped from that report's code.
 */
internal suspend fun applyScriptUpdate(
    container: AppContainer,
    script: InstalledScript,
    report: ScriptUpdateReport,
    toast: Toaster,
) {
    val updated = container.scriptUpdater.apply(script.id, report.wireBreak)
    toast.show(
        if (updated.installed) "${script.name}: теперь ${updated.latest}" else ScriptUpdateMessages.failure(updated.code),
    )
}

/**
 * On success the returned report's latest is shown as the restored version; otherwise its code
 * picks the failure text.
 */
internal suspend fun rollbackScript(
    container: AppContainer,
    script: InstalledScript,
    toast: Toaster,
) {
    val report = container.scriptUpdater.rollback(script.id)
    toast.show(if (report.installed) "Вернули версию ${report.latest}" else ScriptUpdateMessages.failure(report.code))
}
