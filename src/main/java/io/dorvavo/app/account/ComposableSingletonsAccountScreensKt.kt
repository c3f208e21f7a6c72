package io.dorvavo.app.account

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import io.dorvavo.app.theme.AppTheme

object ComposableSingletonsAccountScreensKt {
    /**
     * Shown to users who are not signed in, with the two ways to sign in that the account summary
     * distinguishes.
     */
    internal val lambda: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "Войдите, чтобы купить подписку и получить подключение. Вход по почте или через Telegram.",
            color = AppTheme.colors.textSecondary,
            style = AppTheme.type.body,
        )
    }
}
