package io.dorvavo.app.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import io.dorvavo.app.components.RowItem
import io.dorvavo.app.components.Section
import io.dorvavo.app.components.Toggle
import io.dorvavo.app.nav.Dest
import io.dorvavo.app.shell.localNavigator
import io.dorvavo.app.theme.AppTheme
import io.dorvavo.desktop.service.localAppContainer

/** Страница экспериментальных функций: переключатель, ссылка на JS-транспорты и предупреждение. */
@Composable
private fun ExperimentalPage() {
    val c = localAppContainer.current
    val nav = localNavigator.current
    val settings by c.settings.settings.collectAsState()
    Section(null) {
        val experimental = settings.experimental
        // remember(c) keeps one lambda instance per container, so Toggle does not see a new
        // onChange on every settings recomposition; update derives the new state from the current
        // value via copy, changing only experimental.
        val onChange: (Boolean) -> Unit = remember(c) {
            { enabled -> c.settings.update { it.copy(experimental = enabled) } }
        }
        Toggle(
            label = "Экспериментальные функции",
            value = experimental,
            onChange = onChange,
            supporting = if (settings.experimental) {
                "Включены: профили с JS-транспортом подключаются"
            } else {
                "Выключены: профили с JS-транспортом не подключаются"
            },
        )
        // Каталог JS-транспортов доступен только при включённых экспериментальных функциях.
        if (settings.experimental) {
            // The row exists only while experimental is on; turning it off removes the entry
            // immediately on the next emission of settings.
            RowItem(
                title = "Транспорты на JS",
                supporting = "Каталог: добавить, обновить, отключить",
                onClick = remember(nav) { { nav.open(Dest.Scripts) } },
            )
        }
    }
    // The warning sits outside Section and always shows, whether or not experimental functions are
    // on.
    Text(
        text = "Могут работать нестабильно и меняться от версии к версии. " +
            "JS-транспорт — чужой код без песочницы, с полным доступом к сети: " +
            "ставьте только от авторов, которым доверяете.",
        style = AppTheme.type.bodySmall,
        color = AppTheme.colors.textSecondary,
    )
}
