package io.dorvavo.app.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import io.dorvavo.app.components.RowItem
import io.dorvavo.app.components.ScreenScaffold
import io.dorvavo.app.components.Section
import io.dorvavo.app.nav.Dest
import io.dorvavo.app.shell.localNavigator
import io.dorvavo.app.theme.AppTheme
import io.dorvavo.desktop.model.isActive
import io.dorvavo.desktop.service.PlatformKind
import io.dorvavo.desktop.service.localAppContainer

/**
 * Account and Journal open their own screens rather than a settings page, so a row's selected
 * state matches only when the current destination equals this mapping.
 */
private fun dest(page: SettingsPage): Dest = when (page) {
    SettingsPage.Account -> Dest.Account
    SettingsPage.Journal -> Dest.Logs
    SettingsPage.Connection,
    SettingsPage.Vpn,
    SettingsPage.Services,
    SettingsPage.Core,
    SettingsPage.Look,
    SettingsPage.Experimental,
    SettingsPage.About,
    -> Dest.SettingsPage(page.id)
}

/** Корневой список пунктов «Настроек». [dest] — какой пункт сейчас открыт. */
@Composable
fun SettingsRoot(dest: Dest? = null) {
    val navigator = localNavigator.current
    // На Android пункт VPN называется просто «VPN».
    val onAndroid = localAppContainer.current.platform.kind == PlatformKind.Android
    ScreenScaffold(title = "Настройки") {
        Section(null) {
            // Rows follow the declaration order of SettingsPage entries, so reordering the enum
            // reorders the menu.
            SettingsPage.entries.forEach { page ->
                RowItem(
                    title = if (page == SettingsPage.Vpn && onAndroid) "VPN" else page.title,
                    icon = { Icon(page.icon, null, tint = AppTheme.colors.textSecondary) },
                    trailing = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = AppTheme.colors.textSecondary) },
                    selected = dest == dest(page),
                    onClick = remember(navigator, page) { { navigator.open(dest(page)) } },
                )
            }
        }
    }
}

/** Экран одного пункта подменю «Настроек». */
@Composable
fun SettingsPageScreen(dest: Dest.SettingsPage) {
    val navigator = localNavigator.current
    // An unknown page id renders nothing instead of failing, so a stale or malformed route leaves
    // an empty screen.
    val page = SettingsPage.of(dest.page) ?: return
    val onAndroid = localAppContainer.current.platform.kind == PlatformKind.Android
    ScreenScaffold(
        title = if (page == SettingsPage.Vpn && onAndroid) "VPN" else page.title,
        onBack = remember(navigator) { navigator::back },
    ) {
        when (page) {
            // The when must stay exhaustive over SettingsPage, so a new entry fails to compile
            // until it gets a branch here and in dest.
            SettingsPage.Account -> {} // маршрут сюда не ведёт: пункт открывает экран «Аккаунт»
            SettingsPage.Connection -> ConnectionPage()
            SettingsPage.Vpn -> VpnPage()
            SettingsPage.Services -> ServicesPage()
            SettingsPage.Core -> CorePage()
            SettingsPage.Look -> LookPage()
            SettingsPage.Experimental -> ExperimentalPage()
            SettingsPage.Journal -> {} // маршрут сюда не ведёт: пункт открывает экран «Журнал»
            SettingsPage.About -> AboutPage()
        }
    }
}

/** Показывается после правки настройки сессии, когда она применится лишь при переподключении. */
@Composable
private fun NextConnectionNote() {
    // Заметка нужна лишь тогда, когда и правда придётся переподключаться.
    if (localAppContainer.current.connection.state.collectAsState().value.isActive) {
        // Collecting the state recomposes this note when the connection starts or stops, so it
        // appears only while a connection is active.
        Text("Применится при переподключении", style = AppTheme.type.bodySmall, color = AppTheme.colors.warning)
    }
}
