package io.dorvavo.app.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.dorvavo.app.components.Banner
import io.dorvavo.app.components.Field
import io.dorvavo.app.components.SecretField
import io.dorvavo.app.components.Sheet
import io.dorvavo.app.components.Tone
import io.dorvavo.app.theme.AppTheme

@Composable
private fun PasswordSheet(model: SubscriptionModel, onClose: () -> Unit) {
    // The three entries live only in this composable's remembered state, so the model sees them
    // only when the button is pressed.
    var old by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    Sheet(onClose, "Смена пароля") {
        Column(
            Modifier.fillMaxWidth().padding(AppTheme.spacing.l),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.m),
        ) {
            SecretField(old, { old = it }, "Текущий пароль")
            SecretField(new, { new = it }, "Новый пароль")
            SecretField(repeat, { repeat = it }, "Новый пароль ещё раз")
            Text("На других устройствах придётся войти заново.", color = AppTheme.colors.textSecondary, style = AppTheme.type.bodySmall)
            // dialogError is read from the shared model rather than local state, so both sheets
            // show whatever error the model last set.
            model.dialogError?.let { Banner(it, Tone.Danger) }
            // New and repeated passwords are not compared here. All three raw values go to
            // changePassword, which also receives onClose and so decides when the sheet closes.
            Submit(model.busy, "Сменить") { model.changePassword(old, new, repeat, onClose) }
        }
    }
}

@Composable
private fun DeleteSheet(model: SubscriptionModel, onClose: () -> Unit) {
    var confirm by remember { mutableStateOf("") }
    Sheet(onClose, "Удалить аккаунт?") {
        Column(
            Modifier.fillMaxWidth().padding(AppTheme.spacing.l),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.m),
        ) {
            Text(
                "Аккаунт и все устройства будут удалены безвозвратно.",
                color = AppTheme.colors.danger,
                style = AppTheme.type.body,
            )
            Field(confirm, { confirm = it }, "Введите DELETE")
            Text("Кеш в Windows DPAPI удалится.", color = AppTheme.colors.textSecondary, style = AppTheme.type.bodySmall)
            model.dialogError?.let { Banner(it, Tone.Danger) }
            // deleteAccount receives only onClose and none of the typed text, so closing the sheet
            // is left to the model.
            Submit(model.busy, "Удалить навсегда") { model.deleteAccount(onClose) }
        }
    }
}
