package io.dorvavo.app.profiles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.dorvavo.app.components.Banner
import io.dorvavo.app.components.ChangesBar
import io.dorvavo.app.components.Field
import io.dorvavo.app.components.Group
import io.dorvavo.app.components.IconAction
import io.dorvavo.app.components.ScreenScaffold
import io.dorvavo.app.components.SecondaryButton
import io.dorvavo.app.components.SecretField
import io.dorvavo.app.components.Segmented
import io.dorvavo.app.components.Tone
import io.dorvavo.app.nav.Dest
import io.dorvavo.app.platform.LocalShortcuts
import io.dorvavo.app.platform.LocalTouchUi
import io.dorvavo.app.shell.LocalNavigator
import io.dorvavo.app.theme.AppTheme
import io.dorvavo.desktop.model.TransportType
import io.dorvavo.desktop.service.LocalAppContainer

/**
 * Правка профиля или новый профиль вручную ([Dest.ProfileEdit.id] = null).
 * Ctrl+S сохраняет, Esc уходит без сохранения.
 */
@Composable
fun ProfileEditScreen(dest: Dest.ProfileEdit) {
    val container = LocalAppContainer.current
    val navigator = LocalNavigator.current
    val shortcuts = LocalShortcuts.current
    val touch = LocalTouchUi.current
    // Keyed on dest as well: opening another profile builds a fresh model, and unsaved edits of
    // the previous one are dropped.
    val model = remember(container, dest) { ProfileEditorModel(container, dest.id) }

    // When model.save() returns null nothing navigates and the form stays open. The trailing Unit
    // makes the lambda's type () -> Unit.
    val save = {
        // A new profile opens its page in place of the form; an edited one returns to its page.
        model.save()?.let { saved ->
            if (model.isNew) navigator.replaceTop(Dest.Profile(saved.id)) else navigator.back()
        }
        Unit
    }
    // Leaving never asks about unsaved changes.
    val leave = { navigator.back(); Unit }

    // Keyed on model and touch. A change removes the old handler through off() before it registers
    // again.
    DisposableEffect(model, touch) {
        // Touch platforms have no keyboard shortcuts, so nothing is registered there.
        if (touch) return@DisposableEffect onDispose {}
        // register returns the function that unregisters the handler.
        val off = shortcuts.register(ProfileEditKeyHandler(save, leave))
        onDispose { off() }
    }

    // The bottom bar is passed separately, so it is still shown when the profile is locked.
    ScreenScaffold(
        title = if (model.isNew) "Новый профиль" else "Изменить профиль",
        onBack = leave,
        bottomBar = {
            ChangesBar(
                changes = model.changes,
                busy = null,
                problem = model.problem,
                error = null,
                onDiscard = model::discard,
                onApply = save,
                applyLabel = if (model.isNew) "Создать" else "Сохранить",
            )
        },
    ) {
        // A locked profile shows only this banner; none of the fields can be edited.
        if (model.locked) {
            Banner("Профилем управляет подписка: изменить его нельзя", tone = Tone.Info)
            return@ScreenScaffold
        }

        Group("Профиль") {
            Field(value = model.name, onValueChange = { model.name = it }, label = "Название")
            Segmented(
                options = EditMode.entries,
                selected = model.mode,
                onSelect = model::setMode,
                label = { it.label },
            )
            Text(
                when (model.mode) {
                    EditMode.Classic -> "Подключение к ноде через транспорты ниже."
                    EditMode.Session -> "Транспорты работают через аккаунты, в которые выполнен вход на этом устройстве."
                    EditMode.Stream -> "Без сервера: подключаться могут сразу несколько устройств."
                },
                color = AppTheme.colors.textSecondary,
                style = AppTheme.type.bodySmall,
            )
        }

        Group("Транспорты") {
            // Edits go through setTransport by index. copy keeps whichever field is not being
            // changed.
            model.transports.forEachIndexed { index, carrier ->
                Segmented(
                    options = TransportType.entries,
                    selected = carrier.type,
                    onSelect = { model.setTransport(index, carrier.copy(type = it)) },
                    label = { it.shortLabel },
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // DIRECT takes host:port; every other type takes a room or document link.
                    Field(
                        value = carrier.value,
                        onValueChange = { model.setTransport(index, carrier.copy(value = it)) },
                        label = if (carrier.type == TransportType.DIRECT) "Адрес и порт" else "Ссылка на комнату или документ",
                        modifier = Modifier.weight(1f),
                        placeholder = if (carrier.type == TransportType.DIRECT) "host:port" else null,
                        mono = true,
                    )
                    // The main carrier (index 0) cannot be removed.
                    if (index > 0) {
                        IconAction(
                            icon = Icons.Rounded.Close,
                            contentDescription = "Убрать транспорт",
                            onClick = { model.removeTransport(index) },
                        )
                    }
                }
            }
            SecondaryButton(text = "Добавить транспорт", onClick = model::addTransport, icon = Icons.Rounded.Add)
        }

        Group("Ключ") {
            SecretField(value = model.secret, onValueChange = { model.secret = it }, label = "Ключ ноды")
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.s),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SecondaryButton(text = "Новый ключ", onClick = model::newKey, icon = Icons.Rounded.Key)
                // An empty key shows the warning that traffic is not encrypted.
                Text(
                    if (model.secret.isNotEmpty()) "AES-256-GCM" else "без ключа трафик не шифруется",
                    color = AppTheme.colors.textSecondary,
                    style = AppTheme.type.bodySmall,
                )
            }
        }
    }
}
