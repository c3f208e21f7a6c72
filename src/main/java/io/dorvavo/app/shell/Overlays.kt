/*
 * Shows three modal browser dialogs and an app-update line, each driven by state flows from the
 * app container. Each overlay collects its flow and composes nothing while the value is null.
 * Otherwise it passes a title, note, page, waiting text and close callback to the shared private
 * BrowserOverlay. BrowserOverlay shows the page through LocalBrowserViews once a BrowserPage
 * exists, and the waiting text until then. UpdateLine picks a banner or a progress bar from the
 * current UpdateState, and mb turns byte counts into the megabyte text shown while downloading.
 */
package io.dorvavo.app.shell

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import io.dorvavo.app.components.Banner
import io.dorvavo.app.components.PrimaryButton
import io.dorvavo.app.components.SecondaryButton
import io.dorvavo.app.components.TextAction
import io.dorvavo.app.components.Tone
import io.dorvavo.app.nav.Dest
import io.dorvavo.app.platform.BrowserPage
import io.dorvavo.app.platform.LocalBrowserViews
import io.dorvavo.app.platform.LocalTouchUi
import io.dorvavo.app.settings.SettingsPage
import io.dorvavo.app.theme.AppTheme
import io.dorvavo.desktop.model.AccountKind
import io.dorvavo.desktop.model.AuthStatus
import io.dorvavo.desktop.model.UpdateState
import io.dorvavo.desktop.service.LocalAppContainer

/**
 * The verification browser: shown while the connection has a captcha prompt.
 *
 * It is a [Dialog] overlaying the app. The dialog fills the whole window on
 * touch UIs and is centred otherwise.
 */

@Composable
fun CaptchaOverlay() {
    val container = LocalAppContainer.current
    val navigator = LocalNavigator.current
    val connection = container.connection
    // Collecting the prompt, its page and the sessions here recomposes the overlay whenever any of
    // them changes, so the buttons and the sign-in hint follow the live state.
    val prompt by connection.captcha.collectAsState()
    val page by connection.captchaPage.collectAsState()
    val sessions by container.accounts.sessions.collectAsState()

    // A null prompt means no check is pending, so nothing is composed and the dialog leaves the
    // screen.
    val current = prompt ?: return
    val own = current.own
    // A non-blank reason wins for own prompts, then the transport name, then a generic line. For
    // example, an own prompt with a blank reason and transport "x" is titled "Настройка «x»".
    // Prompts that are not own only differ by whether they come through the node.
    val title =
        if (own) {
            // Prefer the prompt's own reason, then the transport's name.
            current.reason.ifBlank {
                when {
                    current.transport.isNotBlank() -> "Настройка «${current.transport}»"
                    else -> "Транспорт просит настройку"
                }
            }
        } else if (current.remote) {
            "Нода просит пройти проверку Яндекса"
        } else {
            "Яндекс просит пройти проверку"
        }
    // The note follows the same split as the title: own pages submit themselves, while the others
    // depend on the «Готово» button below.
    val note =
        when {
            own -> "Заполните страницу и нажмите её кнопку: DorvaVo передаст данные сам."
            current.remote -> "Страница открыта через ноду. Пройдите проверку и нажмите «Готово»."
            else -> "Пройдите проверку и нажмите «Готово»."
        }

    // The prompt's progress text stands in for the page until it loads, falling back to a default
    // when it is empty. Wrapping the bound references in remember keyed on the connection passes
    // the same function object across recompositions.
    BrowserOverlay(
        title = title,
        note = note,
        page = page,
        waiting = current.progress.ifEmpty { "Открываю страницу…" },
        onClose = remember(connection) { connection::dismissCaptcha },
        closeLabel = "Позже",
        error = current.error.takeIf { it.isNotBlank() },
        actions = {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.s),
                verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.s),
            ) {
                // An own page has its own submit button; there is nothing
                // for the app to press.
                if (!own) {
                    // The button stays disabled while a submit is in flight and until a page
                    // exists, so it cannot submit before the page is shown.
                    PrimaryButton(
                        text = if (current.busy) "Передаю…" else "Готово",
                        onClick = remember(connection) { connection::submitCaptcha },
                        enabled = !current.busy && page != null,
                    )
                }
                // Reloads the page, e.g. when it failed to load.
                SecondaryButton(
                    text = "Открыть заново",
                    onClick = remember(connection) { connection::openCaptcha },
                    enabled = !current.busy,
                )
            }
            // Without a live Yandex session, offer signing in instead of
            // passing the check every time.
            if (!own) {
                // A missing session, an expired one, or one without cookies all count as not
                // signed in. For example, an unexpired session with an empty cookie list still
                // shows the hint.
                val session = sessions[AccountKind.Yandex]
                if (session == null || session.expired || session.cookies.isEmpty()) {
                    TextAction(
                        text = "Не проходить каждый раз: войти в Яндекс",
                        onClick =
                            remember(connection, navigator) {
                                {
                                    // The prompt is dismissed before navigating, so the dialog is
                                    // gone when the Services settings page opens.
                                    connection.dismissCaptcha()
                                    navigator.open(Dest.SettingsPage(SettingsPage.Services.id))
                                }
                            },
                    )
                }
            }
        },
    )
}

/**
 * The centered sign-in browser. Shown while [io.dorvavo.desktop.service.Accounts]
 * has a service being signed in. Closing cancels the sign-in.
 */
@Composable
fun SignInOverlay() {
    val accounts = LocalAppContainer.current.accounts
    val signingIn by accounts.signingIn.collectAsState()
    val page by accounts.page.collectAsState()
    val status by accounts.status.collectAsState()

    // While no service is being signed in, nothing is composed.
    val kind = signingIn ?: return
    // Only a Busy status carries a step. Any other status, or none, leaves busy null, so the
    // default note and waiting texts are used.
    val busy = status[kind] as? AuthStatus.Busy

    BrowserOverlay(
        title = "Вход в ${kind.label}",
        note = busy?.step
            ?: "DorvaVo сохранит только сессию, пароль — нет. Окно закроется само.",
        page = page,
        waiting = busy?.step ?: "Открываю страницу входа…",
        onClose = remember(accounts) { accounts::cancel },
        closeLabel = "Отмена",
    )
}

/**
 * The script-settings browser: shows a script's own settings page while
 * [io.dorvavo.desktop.service.ScriptSettingsService] has one open.
 */
@Composable
fun ScriptSettingsOverlay() {
    val manager = LocalAppContainer.current.scriptSettings
    val snapshot by manager.state.collectAsState()

    // A null snapshot means no script settings are open, so nothing is composed.
    val current = snapshot ?: return

    BrowserOverlay(
        title = "Настройки «${current.title}»",
        note = "Измените и нажмите «Сохранить» на странице. Применится при следующем подключении.",
        page = current.page,
        waiting = current.progress.ifEmpty { "Открываю настройки…" },
        onClose = remember(manager) { manager::close },
        closeLabel = "Закрыть",
        error = current.error.takeIf { it.isNotBlank() },
    )
}

/**
 * The browser dialog shared by the flows here: a header with the title, note,
 * error and actions above the page, which gets the rest of the window inside
 * a 1.dp border.
 */
@Composable
private fun BrowserOverlay(
    title: String,
    note: String?,
    page: BrowserPage?,
    waiting: String,
    onClose: () -> Unit,
    closeLabel: String,
    error: String? = null,
    actions: @Composable () -> Unit = {},
) {
    // The touch flag chooses between a full-window sheet and a centred, size-capped one, and also
    // drops the page's side and bottom padding.
    val touchUi = LocalTouchUi.current
    val colors = AppTheme.colors

    // Turning off the platform default width lets the sheet size itself. Because onDismissRequest
    // is the same onClose, dismissing the dialog by the platform's own means does the same as the
    // close action.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            val sheetModifier =
                if (touchUi) {
                    // Touch fills the whole window and stays clear of the
                    // system bars.
                    Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)
                } else {
                    // widthIn runs first, so the 90% applies to a width already capped at 960dp. A
                    // 1200dp window gives 0.9 × 960 = 864dp, and an 800dp window gives 720dp.
                    // Height is 88% of the dialog's max height, capped at 860dp: a 1000dp window
                    // gives 880dp, which is cut to 860dp.
                    Modifier
                        .widthIn(max = 960.dp)
                        .fillMaxWidth(0.9f)
                        .height((maxHeight * 0.88f).coerceAtMost(860.dp))
                        .clip(RoundedCornerShape(AppTheme.shapes.large))
                }
            Surface(
                modifier = sheetModifier,
                color = colors.surface,
                contentColor = colors.text,
            ) {
                // The header column takes only the height it needs; the page box below it takes
                // the rest through its weight.
                Column(Modifier.fillMaxSize()) {
                    Column(
                        Modifier.fillMaxWidth().padding(AppTheme.spacing.l),
                        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.s),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The weight lets the title take the spare width, so the close action
                            // keeps its own size. Long titles wrap to two lines and then end in an
                            // ellipsis.
                            Text(
                                text = title,
                                style = AppTheme.type.title,
                                color = colors.text,
                                modifier = Modifier.weight(1f),
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            TextAction(closeLabel, onClick = onClose, color = colors.textSecondary)
                        }
                        // Only the sign-in flow can pass a null note; the other callers always
                        // pass text.
                        note?.let {
                            Text(it, style = AppTheme.type.bodySmall, color = colors.textSecondary)
                        }
                        // The error banner sits above the actions slot; callers turn a blank error
                        // into null so no empty banner appears.
                        error?.let { Banner(it, tone = Tone.Danger) }
                        actions()
                    }
                    // The page gets the rest of the window inside a thin border.
                    Box(
                        Modifier.weight(1f)
                            .fillMaxWidth()
                            .padding(horizontal = if (touchUi) 0.dp else AppTheme.spacing.l)
                            .padding(bottom = if (touchUi) 0.dp else AppTheme.spacing.l)
                            .border(1.dp, colors.border),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The browser view is created only once a page exists; until then the box
                        // centres the waiting text.
                        if (page != null) {
                            LocalBrowserViews.current.Page(page, Modifier.fillMaxSize())
                        } else {
                            // Until a page is ready, say what is happening.
                            Text(waiting, style = AppTheme.type.body, color = colors.textSecondary)
                        }
                    }
                }
            }
        }
    }
}

/**
 * App-update line: offers a new release, shows its download and install
 * progress, and reports a failed attempt.
 */
@Composable
fun UpdateLine(modifier: Modifier = Modifier) {
    val updates = LocalAppContainer.current.updates
    val state by updates.state.collectAsState()
    val rowModifier =
        modifier.padding(
            horizontal = AppTheme.spacing.page,
            vertical = AppTheme.spacing.xs,
        )

    // Only these four states draw anything. The else branch, and a Failed state without a release,
    // leave the line empty.
    when (val s = state) {
        is UpdateState.Available ->
            Banner(
                text = "Вышла версия ${s.release.version}",
                tone = Tone.Info,
                modifier = rowModifier,
                // Without an asset the action is labelled as a download.
                action = if (s.asset == null) "Скачать" else "Обновить",
                onAction = updates::install,
                more =
                    listOf(
                        "Позже" to updates::dismiss,
                        "Пропустить эту версию" to updates::skip,
                    ),
            )
        is UpdateState.Downloading ->
            Column(rowModifier) {
                // The downloaded amount is always shown, and the total only when it is known. For
                // example, done = 5 MiB with total = 0 gives "Скачиваю …: 5,0 МБ".
                Text(
                    text =
                        "Скачиваю ${s.release.version}: ${mb(s.done)}" +
                            if (s.total > 0L) " из ${mb(s.total)}" else "",
                    color = AppTheme.colors.textSecondary,
                    style = AppTheme.type.bodySmall,
                )
                if (s.total > 0L) {
                    // The fraction is clamped, so a done count that exceeds the total still shows
                    // a full bar.
                    LinearProgressIndicator(
                        progress = { (s.done.toFloat() / s.total).coerceIn(0f, 1f) },
                        color = AppTheme.colors.accent,
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    // With no known total, the indeterminate bar shows that downloading is still
                    // going on.
                    LinearProgressIndicator(
                        color = AppTheme.colors.accent,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        is UpdateState.Installing ->
            Banner(
                text = s.note ?: "Устанавливаю ${s.release.version}…",
                tone = Tone.Success,
                modifier = rowModifier,
                action = "Закрыть",
                onAction = updates::dismiss,
            )
        is UpdateState.Failed ->
            if (s.release != null) {
                // Retry calls the same install action as the offer banner; close dismisses the
                // failure.
                Banner(
                    text = s.message,
                    tone = Tone.Danger,
                    modifier = rowModifier,
                    action = "Повторить",
                    onAction = updates::install,
                    secondAction = "Закрыть",
                    onSecondAction = updates::dismiss,
                )
            }
        else -> Unit
    }
}

/** Megabytes to one decimal with a comma, rounded in integer math. */
private fun mb(bytes: Long): String {
    // Adding 2^19, half of 2^20, before the integer division rounds bytes × 10 / 2^20 to the
    // nearest tenth of a MiB. For example, 1,572,864 bytes gives (15,728,640 + 524,288) /
    // 1,048,576 = 15 tenths.
    val tenths = (bytes * 10 + (1 shl 19)) / (1 shl 20)
    // The tenths split into a whole part and one digit after a comma, so 15 tenths prints as "1,5
    // МБ".
    return "${tenths / 10},${tenths % 10} МБ"
}
