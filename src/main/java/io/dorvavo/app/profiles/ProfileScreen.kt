package io.dorvavo.app.profiles

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import io.dorvavo.app.components.Banner
import io.dorvavo.app.components.ConfirmDialog
import io.dorvavo.app.components.IconAction
import io.dorvavo.app.components.LocalToaster
import io.dorvavo.app.components.PrimaryButton
import io.dorvavo.app.components.RowItem
import io.dorvavo.app.components.ScreenScaffold
import io.dorvavo.app.components.SecondaryButton
import io.dorvavo.app.components.Section
import io.dorvavo.app.components.Tone
import io.dorvavo.app.components.ValueRow
import io.dorvavo.app.nav.Dest
import io.dorvavo.app.servers.isOwnNode
import io.dorvavo.app.shell.LocalNavigator
import io.dorvavo.app.shell.stopConnection
import io.dorvavo.desktop.model.ProfileSource
import io.dorvavo.desktop.model.editableNode
import io.dorvavo.desktop.model.isActive
import io.dorvavo.desktop.model.managed
import io.dorvavo.desktop.model.profile
import io.dorvavo.desktop.service.LocalAppContainer

/**
 * Страница профиля: что в нём, подключение и действия. Профили подписки и бота
 * нельзя изменить, скопировать, удалить или отдать.
 */
@Composable
fun ProfileScreen(dest: Dest.Profile) {
    val container = LocalAppContainer.current
    val navigator = LocalNavigator.current
    val toaster = LocalToaster.current
    // Keyed on the container, so the actions object is rebuilt only when the container changes.
    val actions = remember(container) { ProfileActions(container) }
    val state by container.connection.state.collectAsState()
    // A profile deleted while its page is open draws nothing; the navigator forgets the route.
    val profile = container.profiles.profiles.collectAsState().value.firstOrNull { it.id == dest.id } ?: return
    var confirmDelete by remember { mutableStateOf(false) }

    // A profile with a blank name still gets a title.
    ScreenScaffold(
        title = profile.name.ifBlank { "Профиль" },
        onBack = { navigator.back() },
        actions = {
            if (!profile.managed) {
                IconAction(
                    icon = Icons.Rounded.Edit,
                    contentDescription = "Изменить",
                    onClick = { navigator.open(Dest.ProfileEdit(profile.id)) },
                )
            }
        },
    ) {
        // Bot profiles get their own text; every other managed source gets the subscription text.
        if (profile.managed) {
            Banner(
                if (profile.source == ProfileSource.Bot) "Профилем управляет бот DorvaVo: изменить, скопировать или отдать его нельзя"
                else "Профилем управляет подписка: изменить, скопировать или отдать его нельзя",
                tone = Tone.Info,
            )
        }

        // Only this profile's own session counts as running here.
        val running = state.isActive && state.profile?.id == profile.id
        if (running) {
            SecondaryButton(
                text = "Отключить",
                onClick = { stopConnection(container) },
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            PrimaryButton(
                text = "Подключить",
                onClick = { actions.connect(profile) },
                modifier = Modifier.fillMaxWidth(),
            )
        }

        Section("Подключение") {
            ValueRow("Режим", profile.editMode.label)
            for (carrier in profile.carriers) {
                // Values of managed profiles are the subscription's business and stay hidden.
                ValueRow(carrier.type.shortLabel, if (profile.managed) "—" else carrier.value.ifBlank { "—" }, mono = !profile.managed)
            }
            // Only whether a key exists is shown; the key itself never appears on this page.
            ValueRow("Шифрование", if (profile.secret.isNotEmpty()) "AES-256-GCM" else "нет ключа")
            // The account row appears only when the profile has one.
            if (profile.account.isNotBlank()) ValueRow("Аккаунт", profile.account)
            ValueRow("Источник", sourceLabel(profile.source))
        }

        // Managed profiles get no actions at all, as the banner says.
        if (!profile.managed) {
            Section("Действия") {
                RowItem(title = "Изменить", onClick = { navigator.open(Dest.ProfileEdit(profile.id)) })
                // When duplicate returns null, no toast is shown and the page stays.
                RowItem(
                    title = "Дублировать",
                    subtitle = "Копия с тем же содержимым",
                    onClick = {
                        actions.duplicate(profile)?.let { copy ->
                            toaster.show("Создана копия")
                            navigator.open(Dest.Profile(copy.id))
                        }
                    },
                )
                // Sharing is offered only when canShare allows it for this profile.
                if (actions.canShare(profile)) {
                    RowItem(
                        title = "Поделиться",
                        subtitle = "Ссылка и QR-код",
                        onClick = { navigator.open(Dest.Give(profile.id)) },
                    )
                }
                // Only a node this device could manage (a direct carrier with a port and a key) is
                // offered to be marked as one's own.
                if (profile.editableNode && !profile.isOwnNode) {
                    RowItem(
                        title = "Это моя нода",
                        subtitle = "Профиль появится в «Мои серверы»",
                        onClick = {
                            actions.markOwn(profile)
                            toaster.show("Отмечено как своя нода")
                        },
                    )
                }
                RowItem(title = "Удалить", onClick = { confirmDelete = true })
            }
        }
    }

    if (confirmDelete) {
        // The same running check as above: the warning appears only when deleting the profile of
        // the live session. On confirm the page is left before the profile is deleted.
        ConfirmDialog(
            title = "Удалить профиль?",
            text = if (state.isActive && state.profile?.id == profile.id) "Подключение через него будет разорвано." else null,
            confirm = "Удалить",
            onConfirm = {
                confirmDelete = false
                navigator.back()
                actions.delete(profile)
            },
            onDismiss = { confirmDelete = false },
            danger = true,
        )
    }
}

/** Where the profile came from, in words. */
private fun sourceLabel(source: ProfileSource): String = when (source) {
    // An exhaustive when: a new ProfileSource does not compile until it gets a label here.
    ProfileSource.Manual -> "добавлен вручную"
    ProfileSource.Link -> "по ссылке"
    ProfileSource.Qr -> "по QR-коду"
    ProfileSource.Node -> "своя нода"
    ProfileSource.Subscription -> "подписка"
    ProfileSource.Bot -> "бот DorvaVo"
}
