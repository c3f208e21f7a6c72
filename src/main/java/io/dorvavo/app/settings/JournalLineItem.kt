/*
 * Produces the renderer for one journal row in a lazy list: the row index selects a line, whose
 * text is masked via Redact when maskSensitive is set, then drawn monospace in a level-specific
 * colour.
 */
package io.dorvavo.app.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import io.dorvavo.app.text.Redact
import io.dorvavo.app.theme.AppTheme
import io.dorvavo.desktop.model.AppSettings
import io.dorvavo.desktop.model.LogLevel
import io.dorvavo.desktop.model.LogLine

private fun journalLineItem(
    items: List<LogLine>,
    settings: State<AppSettings>,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val line = items[index]
    val mask = settings.value.maskSensitive
    Text(
        text = if (mask) Redact.apply(line.text) else line.text,
        style = AppTheme.type.mono,
        color = when (line.level) {
            // Without an else branch, every LogLevel value must have an arm here.
            LogLevel.Error -> AppTheme.colors.danger
            LogLevel.Warning -> AppTheme.colors.warning
            LogLevel.Success -> AppTheme.colors.success
            LogLevel.Debug -> AppTheme.colors.textMuted
            LogLevel.Info -> AppTheme.colors.text
        },
    )
}
