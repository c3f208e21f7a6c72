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
import androidx.compose.ui.Modifier

import io.dorvavo.app.components.Banner
import io.dorvavo.app.components.DangerButton
import io.dorvavo.app.components.ProgressLine
import io.dorvavo.app.components.SecretField
import io.dorvavo.app.components.Tone
import io.dorvavo.app.theme.AppTheme

// Confirmation sheet for deleting the account: asks for the password and shows
// either the current error, the busy line or the delete button.
@Composable
private fun DeleteSheet(model: SubscriptionModel, onDeleted: () -> Unit) {
    // The password lives only in this composition via remember, so it is dropped whenever the
    // sheet leaves composition and reopening starts empty.
    var password by remember { mutableStateOf("") }
    Sheet("Удалить аккаунт?") {
        Column(
            Modifier.fillMaxWidth().padding(AppTheme.spacing.l),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.m),
        ) {
            Text(
                "Аккаунт, подписка и устройства удалятся навсегда. Вернуть их не получится.",
                style = AppTheme.type.body, color = AppTheme.colors.text,
            )
            SecretField(password, { password = it }, "Пароль")
            // The banner appears only while dialogError is non-null, above the button.
            model.dialogError?.let { Banner(it, Tone.Danger) }
            // While model.busy is non-null the progress line replaces the delete button, so a
            // second delete cannot be started mid-request; the !! relies on busy staying non-null
            // between the check and the read.
            if (model.busy != null) ProgressLine(model.busy!!) else DangerButton(
                "Удалить навсегда",
                onClick = { model.deleteAccount(password, onDeleted) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
