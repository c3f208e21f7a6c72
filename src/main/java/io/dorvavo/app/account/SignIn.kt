/*
 * Shows the sign-in flow and leaves the screen once sign-in is done. SignInScreen takes the app
 * container and navigator from composition locals and builds a SignInModel with
 * rememberScreenModel. It passes the model's ui state and four actions into SignInContent.
 * SignInContent keeps no state of its own: it draws only from the current SignInUi case, so every
 * visible change comes from the model replacing ui.
 */
package io.dorvavo.app.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import io.dorvavo.app.components.Banner
import io.dorvavo.app.components.PrimaryButton
import io.dorvavo.app.components.ProgressLine
import io.dorvavo.app.components.ScreenScaffold
import io.dorvavo.app.components.SecondaryButton
import io.dorvavo.app.components.TextAction
import io.dorvavo.app.components.Tone
import io.dorvavo.app.shell.LocalNavigator
import io.dorvavo.app.shell.rememberScreenModel
import io.dorvavo.app.theme.AppTheme
import io.dorvavo.desktop.model.DorvaVoBot
import io.dorvavo.desktop.service.LocalAppContainer

/**
 * Draws one layout per SignInUi case. Idle, Expired and Failed all wire their main button to
 * onStart, so a retry takes the same path as the first attempt.
 */
@Composable
fun SignInContent(
    ui: SignInUi,
    onStart: () -> Unit,
    onCancel: () -> Unit,
    onReopen: () -> Unit,
    onCopy: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.m)) {
        when (ui) {
            SignInUi.Idle -> {
                Text("Вход в DorvaVo", style = AppTheme.type.screenTitle, color = AppTheme.colors.text)
                Text(
                    "Войдите по почте или через Telegram на странице DorvaVo: подписка и подключение появятся здесь сами.",
                    style = AppTheme.type.body,
                    color = AppTheme.colors.textSecondary,
                )
                PrimaryButton("Войти", onStart, Modifier.fillMaxWidth())
                Text(
                    "Покупали в боте @${DorvaVoBot.USERNAME}? Выберите вход через Telegram, чтобы открыть тот же аккаунт.",
                    style = AppTheme.type.body,
                    color = AppTheme.colors.textSecondary,
                )
            }

            // Opening, Preparing, Checking and Done show only a progress line with no buttons, so
            // during these states the scaffold's back action is the only way out.
            SignInUi.Opening -> ProgressLine("Открываю страницу входа…")

            is SignInUi.Waiting -> {
                Text("Завершите вход в браузере", style = AppTheme.type.screenTitle, color = AppTheme.colors.text)
                Text(
                    "Страница входа открылась в браузере. Если нет, откройте её ещё раз или скопируйте ссылку в браузер.",
                    style = AppTheme.type.body,
                    color = AppTheme.colors.textSecondary,
                )
                ProgressLine("Жду возврата из браузера…")
                // Reopen and copy give a way forward when the browser did not open. Cancel only
                // calls onCancel, which is model.cancel, so the screen stays open.
                SecondaryButton("Открыть страницу ещё раз", onReopen, Modifier.fillMaxWidth())
                SecondaryButton("Скопировать ссылку", onCopy, Modifier.fillMaxWidth())
                TextAction("Отмена", onCancel)
            }

            SignInUi.Preparing -> ProgressLine("Готовлю подключение…")

            SignInUi.Checking -> ProgressLine("Проверяю вход…")

            SignInUi.Done -> ProgressLine("Готово")

            SignInUi.Expired -> {
                Banner("Время на вход вышло", Tone.Info)
                PrimaryButton("Повторить", onStart, Modifier.fillMaxWidth())
            }

            is SignInUi.Failed -> {
                // The banner text comes straight from the model's Failed state.
                Banner(ui.message, Tone.Danger)
                PrimaryButton("Повторить", onStart, Modifier.fillMaxWidth())
            }
        }
    }
}

@Composable
fun SignInScreen() {
    val container = LocalAppContainer.current
    val navigator = LocalNavigator.current
    val model = rememberScreenModel { SignInModel(container, it) }
    // После успешного входа закрываем экран.
    LaunchedEffect(model.ui) {
        if (model.ui == SignInUi.Done) navigator.back()
    }
    ScreenScaffold(
        "Вход",
        onBack = {
            model.cancel()
            navigator.back()
        },
    ) {
        // The model's methods are passed as references, so SignInContent never holds the model
        // itself.
        SignInContent(model.ui, model::start, model::cancel, model::reopen, model::copyLink)
    }
}
