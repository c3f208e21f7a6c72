package io.dorvavo.app.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation3.runtime.NavEntry
import io.dorvavo.app.components.ScreenScaffold
import io.dorvavo.app.nav.AppNavigator
import io.dorvavo.app.nav.Dest
import io.dorvavo.app.nav.Section
import io.dorvavo.app.nav.destEntry
import io.dorvavo.app.theme.AppTheme

/**
 * Profile and Give get fixed titles, Server shows its id, Node shows its channel and SettingsPage
 * shows its page string; every other destination uses its owner's title.
 */
private fun titleOf(dest: Dest): String = when (dest) {
    is Dest.Profile -> "Профиль"
    is Dest.Server -> dest.id
    is Dest.Node -> "Нода ${dest.channel}"
    is Dest.Give -> "Поделиться"
    is Dest.SettingsPage -> dest.page
    else -> dest.owner.title
}

/** Временный экран для маршрутов, чьи экраны ещё не появились. */
@Composable
fun Placeholder(dest: Dest, onBack: (() -> Unit)?) = ScreenScaffold(title = titleOf(dest), onBack = onBack) {
    Text("Экран появится в следующей части", style = AppTheme.type.body, color = AppTheme.colors.textSecondary)
}

fun placeholderEntry(dest: Dest, navigator: AppNavigator): NavEntry<Dest> = destEntry(dest) {
    // Root destinations get null, so no back action. remember keyed on navigator keeps one lambda
    // across recompositions, and the trailing Unit makes it a () -> Unit.
    val onBack = if (dest.isRoot) null else remember(navigator) { { navigator.back(); Unit } }
    Placeholder(dest, onBack)
}

/** Пусто, когда в разделе ничего не выбрано. */
@Composable
fun NothingChosen(section: Section) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            text = when (section) {
                Section.Servers -> "Выберите сервер слева"
                Section.Settings -> "Выберите раздел слева"
                else -> "Выберите слева"
            },
            color = AppTheme.colors.textMuted,
            style = AppTheme.type.body,
        )
    }
}
