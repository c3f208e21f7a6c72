/*
 * Three Compose screens for taking in and handing out connections. AddKeyScreen sends pasted,
 * file, QR and queued text to an AddKeyModel and draws the model's KeyResult. On add it either
 * swaps the top of the Home tab or opens the returned destination. ShareRoot lists the profiles
 * that ProfileActions.canShare accepts, sorted into own, hosted and other groups. Each row opens
 * Dest.Give with only a profile id. GiveScreen looks that id up in the live profile list, builds a
 * link in the background, and shows either a QR code with share actions or an error banner.
 */
package io.dorvavo.app.add

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.dorvavo.app.components.Banner
import io.dorvavo.app.components.LocalToaster
import io.dorvavo.app.components.PrimaryButton
import io.dorvavo.app.components.ProgressLine
import io.dorvavo.app.components.QrView
import io.dorvavo.app.components.ScreenScaffold
import io.dorvavo.app.components.SecondaryButton
import io.dorvavo.app.components.Section
import io.dorvavo.app.components.ShareLinkActions
import io.dorvavo.app.components.Tone
import io.dorvavo.app.components.Field
import io.dorvavo.app.components.RowItem
import io.dorvavo.app.components.ValueRow
import io.dorvavo.app.home.profileLine
import io.dorvavo.app.nav.Dest
import io.dorvavo.app.profiles.ProfileActions
import io.dorvavo.app.servers.title
import io.dorvavo.app.servers.isOwnNode
import io.dorvavo.app.shell.LocalNavigator
import io.dorvavo.app.shell.rememberScreenModel
import io.dorvavo.app.text.Fmt
import io.dorvavo.app.theme.AppTheme
import io.dorvavo.desktop.model.TransportType
import io.dorvavo.desktop.service.LocalAppContainer

/**
 * Добавление ключа: вставка, файл или QR. Подпись кнопки QR зависит от того,
 * умеет ли платформа сканировать камерой.
 */
@Composable
fun AddKeyScreen(scan: Boolean = false) {
    val container = LocalAppContainer.current
    val navigator = LocalNavigator.current
    // The scan flag triggers fromQr inside the factory given to rememberScreenModel. QR reading is
    // therefore part of building the model, not a separate effect, and the model is created
    // holding the Checking or result state.
    val model = rememberScreenModel { scope ->
        AddKeyModel(container, scope).also {
            if (scan) it.fromQr()
        }
    }
    val platform = container.platform

    // Ключ, отложенный в pendingKey, сразу забирается и разбирается.
    LaunchedEffect(model) {
        // The value is cleared before parsing because a new collector receives the flow's current
        // value. A key left in place would be parsed again whenever this effect restarts, for
        // example when the model changes.
        container.pendingKey.collect { key ->
            if (key != null) {
                container.pendingKey.value = null
                model.onText(key)
            }
        }
    }

    ScreenScaffold(
        title = "Ключ, ссылка или файл",
        onBack = { navigator.back() },
        bottomBar = {
            val result = model.result
            // Подписка добавляется той же кнопкой, что и ключ.
            val addable = result is KeyResult.Profile ||
                result is KeyResult.Bot ||
                (result is KeyResult.Subscription && result.canAdd)
            if (addable) {
                Box(
                    Modifier.fillMaxWidth().padding(AppTheme.spacing.page),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Only the button label depends on the result kind; model.add() decides what
                    // adding actually does. The button is disabled while busy so a second tap
                    // cannot start another add.
                    val subscribing = result is KeyResult.Subscription
                    PrimaryButton(
                        text = if (subscribing) "Подключить подписку" else "Добавить профиль",
                        onClick = {
                            val dest = model.add()
                            // replaceTop swaps the top of the destination's own tab, so it only
                            // fits a page of this (Home) tab; Account opens in Settings on top of
                            // what is there, and this screen stays so its add job can finish.
                            if (dest != null) {
                                // A null destination means nothing to navigate to, so the screen
                                // stays as it is. Comparing owners with Dest.AddKey decides
                                // between replacing this page and stacking the destination on its
                                // own tab.
                                if (dest.owner == Dest.AddKey.owner) navigator.replaceTop(dest) else navigator.open(dest)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !model.busy,
                    )
                }
            }
        },
    ) {
        Field(
            value = model.text,
            onValueChange = model::onText,
            label = "Ключ подписки или ссылка dorvavo://",
            singleLine = false,
            mono = true,
        )

        // Без камеры кнопка QR подписана источником: картинкой.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.s),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.s),
        ) {
            SecondaryButton("Вставить", onClick = model::paste, icon = Icons.Rounded.ContentPaste)
            SecondaryButton("Файл", onClick = model::fromFile, icon = Icons.Rounded.Description)
            SecondaryButton(
                text = if (platform.cameraScanSupported)
                    "Сканировать QR"
                else
                    "QR из картинки",
                onClick = model::fromQr,
                icon = Icons.Rounded.QrCodeScanner,
            )
        }

        // The body follows model.result. Empty draws nothing under the buttons, Checking draws a
        // progress line, and Invalid draws the model's message as a danger banner.
        when (val result = model.result) {
            KeyResult.Empty -> Unit

            KeyResult.Checking -> ProgressLine("Читаю…")

            is KeyResult.Invalid -> Banner(result.message, tone = Tone.Danger)

            is KeyResult.Profile -> Section("Профиль") {
                val config = result.config
                ValueRow("Название", config.name.ifBlank { "без названия" })
                // Transport types that TransportType.fromCli does not recognise are dropped, and
                // repeated titles are collapsed. For example, types "a", "a", "zzz" show a single
                // title if only "a" maps, and a dash if none map.
                ValueRow(
                    "Транспорты",
                    config.transports
                        .mapNotNull { TransportType.fromCli(it.type)?.title }
                        .distinct()
                        .joinToString(", ")
                        .ifEmpty { "—" },
                )
                // The label depends only on whether secret is non-empty; the cipher name is fixed
                // text, not read from the config.
                ValueRow("Шифрование", if (config.secret.isNotEmpty()) "AES-256-GCM" else "нет ключа")
            }

            is KeyResult.Bot -> Section("Подключение из бота DorvaVo") {
                ValueRow("Название", result.connection.name.ifBlank { "DorvaVo" })
                ValueRow("Обновление", "само, пока подключение действует в боте")
            }

            is KeyResult.Subscription -> {
                val document = result.preview.document
                // The platform's UTC offset in seconds is passed to Fmt.date so the expiry shows
                // in device-local time.
                val offset = platform.utcOffsetSeconds
                Section("Подписка") {
                    // The title falls back in order: document title, then invite name, then the
                    // word for subscription. Each step is skipped when blank.
                    ValueRow("Название", document.title.ifBlank { result.preview.invite.name.ifBlank { "Подписка" } })
                    ValueRow(
                        "Срок",
                        when {
                            // Branches are checked in order. A revoked status wins over any date.
                            // An expired status appends the date only when expires is above zero,
                            // so status expired with expires 0 reads just "вышел". An active
                            // document with expires 0 means no limit, and anything else reads "до"
                            // plus the date.
                            document.status == "revoked" -> "доступ отключён"
                            document.status == "expired" -> "вышел" +
                                (if (document.expires > 0) " " + Fmt.date(document.expires, offset) else "")
                            document.expires == 0L -> "без ограничения"
                            else -> "до " + Fmt.date(document.expires, offset)
                        },
                    )
                    if (document.profiles.isNotEmpty()) {
                        ValueRow(
                            "Локации",
                            document.profiles.joinToString(", ") { it.name },
                        )
                    }
                }
                // When canAdd is false this warning is the only way forward shown, because the
                // bottom bar's addable check also requires canAdd and hides the button.
                if (!result.canAdd) {
                    Banner(
                        "По этому ключу подключиться нельзя: срок вышел или доступ отключён",
                        tone = Tone.Warning,
                    )
                }

                // Новая подписка заменяет текущую: предупреждаем, если текущая
                // уже есть, а новую можно добавить.
                val current = container.subscription.state.collectAsState().value
                if (current != null && result.canAdd) {
                    Banner(
                        "Новая подписка заменит ту, что есть на этом устройстве",
                        tone = Tone.Info,
                    )
                }
            }
        }
    }
}

/**
 * Выбор, чьё подключение отдаём. В списке только профили, которыми можно
 * поделиться (см. [ProfileActions.canShare]).
 */
@Composable
fun ShareRoot() {
    val container = LocalAppContainer.current
    val navigator = LocalNavigator.current
    val actions = remember(container) { ProfileActions(container) }
    val profiles by container.profiles.profiles.collectAsState()
    // candidates is recomputed on every recomposition from the collected profile list, so a
    // profile becomes shareable or stops being shareable without leaving the screen.
    val candidates = profiles.filter(actions::canShare)

    ScreenScaffold(title = "Поделиться") {
        if (candidates.isEmpty()) {
            Text(
                text = "Пока нечем делиться. Поставьте свою ноду в «Серверах» " +
                    "или добавьте подключение через ＋. Локациями подписки делиться нельзя.",
                color = AppTheme.colors.textSecondary,
                style = AppTheme.type.body,
            )
            // An early return here also skips the footer hint below. An empty list shows only the
            // explanation text.
            return@ScreenScaffold
        }

        // Группы: свои узлы, хостинг и остальные; пустые не показываются.
        val own = candidates.filter { it.isOwnNode && it.phpNode == null }
        val hosted = candidates.filter { it.phpNode != null }
        // isOwnNode also holds for every hosted profile, so the groups do not overlap: a profile
        // with a phpNode appears only under "Хостинг".
        val other = candidates.filter { !it.isOwnNode }

        // The list order fixes the section order on screen: own servers, then hosting, then the
        // rest.
        for ((title, items) in listOf(
            "Мои серверы" to own,
            "Хостинг" to hosted,
            "Остальные" to other,
        )) {
            if (items.isEmpty()) continue
            Section(title) {
                for (profile in items) {
                    // Only the id travels in the destination. GiveScreen fetches the profile
                    // again, so it shows the current state even if the list changed in between.
                    RowItem(
                        title = profile.name,
                        subtitle = profileLine(profile),
                        onClick = { navigator.open(Dest.Give(profile.id)) },
                    )
                }
            }
        }

        Text(
            text = "Ноду, которой ещё нет на этом устройстве, можно отдать с её экрана в «Серверах».",
            color = AppTheme.colors.textMuted,
            style = AppTheme.type.bodySmall,
        )
    }
}

/**
 * Отдаёт выбранный профиль ссылкой и QR-кодом.
 */
@Composable
fun GiveScreen(dest: Dest.Give) {
    val container = LocalAppContainer.current
    val navigator = LocalNavigator.current
    val toaster = LocalToaster.current
    val actions = remember(container) { ProfileActions(container) }

    // If no profile with this id exists any more, for example after deletion, the composable
    // returns and draws nothing, not even the scaffold or a back button.
    val profile = container.profiles.profiles
        .collectAsState().value.firstOrNull { it.id == dest.profile } ?: return
    // produceState starts at null and restarts with the profile as its key, so a changed profile
    // object rebuilds the link. Failures from actions.link arrive as a Result, not as a thrown
    // exception.
    val link = produceState<Result<String>?>(null, profile) { value = actions.link(profile) }

    ScreenScaffold(title = profile.name, onBack = { navigator.back() }) {
        // Null means the link is still being built. On success the QR code and share actions use
        // the same string. The note below differs on profile.stream: a non-stream profile warns
        // that only one device works at a time. On failure the exception message is shown, or a
        // fixed fallback when it has none.
        when (val result = link.value) {
            null -> ProgressLine("Собираю ссылку…")

            else -> result.fold(
                onSuccess = { deep ->
                    QrView(text = deep, platform = container.platform)
                    ShareLinkActions(link = deep)
                    Text(
                        text = if (profile.stream)
                            "По этой ссылке подключится любой, у кого она есть."
                        else
                            "По этой ссылке подключится любой. Одновременно работает " +
                                "одно устройство — второе вытеснит первое.",
                        color = AppTheme.colors.textSecondary,
                        style = AppTheme.type.bodySmall,
                    )
                },
                onFailure = {
                    Banner(
                        text = it.message ?: "Этим профилем нельзя поделиться",
                        tone = Tone.Danger,
                    )
                },
            )
        }
    }
}
