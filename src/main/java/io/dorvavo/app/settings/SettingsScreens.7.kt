package io.dorvavo.app.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import io.dorvavo.app.components.Button
import io.dorvavo.app.components.Group
import io.dorvavo.app.components.OutlinedButton
import io.dorvavo.app.components.Section
import io.dorvavo.app.components.Segmented
import io.dorvavo.app.components.Toggle
import io.dorvavo.app.theme.AppTheme
import io.dorvavo.desktop.model.CoreSource
import io.dorvavo.desktop.model.ThemeMode
import io.dorvavo.desktop.service.LocalAppContainer
import io.dorvavo.desktop.service.PlatformKind
import io.dorvavo.desktop.service.PlatformServices
import kotlinx.coroutines.launch

// Ядро: источник и папка ядра.
@Composable
fun CorePage() {
    val container = LocalAppContainer.current
    val settings by container.settings.settings.collectAsState()
    // Keyed on container so the services object is rebuilt only when the container changes, not on
    // every recomposition.
    val services = remember(container) { PlatformServices(container) }
    val scope = rememberCoroutineScope()
    // These messages live only in this composition and are lost when the page leaves the screen;
    // they are not written to settings.
    var coreStatus by remember { mutableStateOf<String?>(null) }
    var coreError by remember { mutableStateOf<String?>(null) }
    var coreLoading by remember { mutableStateOf(false) }

    // Применяет источник ядра в фоне, предварительно сбрасывая прошлые сообщения.
    val runCore: (CoreSource, String) -> Unit = { source, message ->
        coreLoading = true
        coreError = null
        coreStatus = null
        scope.launch {
            try {
                services.applyCore(source)
                coreStatus = message
            } catch (e: Exception) {
                // An exception without a message sets coreError to null, so nothing is shown even
                // though loading stopped.
                coreError = e.message
            } finally {
                // Cleared in finally so the button becomes usable again after both success and
                // failure.
                coreLoading = false
            }
        }
    }

    Group("Источник ядра") {
        Segmented(
            items = CoreSource.entries,
            selected = settings.coreSource,
            onSelect = remember(container) { { s: CoreSource ->
                container.settings.update { it.copy(coreSource = s) }
            } },
            label = remember { { s: CoreSource -> s.label } },
        )
    }
    // Changing the source segment only stores the setting; the core is applied only through the
    // buttons below.
    when (settings.coreSource) {
        CoreSource.Online -> if (container.platform.kind == PlatformKind.Desktop) {
            Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.sp8)) {
                // The coreLoading check stops repeated taps from starting a second download while
                // one runs.
                Button("Скачать ядро", onClick = {
                    if (!coreLoading) runCore(CoreSource.Online, "Ядро загружено в папку desktop.")
                })
                if (coreLoading) CircularProgressIndicator(
                    modifier = Modifier.size(AppTheme.geometry.icon),
                    strokeWidth = AppTheme.geometry.stroke,
                )
            }
        } else {
            Text("Онлайн-ядро — только сервер", style = AppTheme.type.bodySmall, color = AppTheme.colors.textSecondary)
        }
        CoreSource.Local -> if (container.platform.kind == PlatformKind.Desktop) {
            OutlinedButton("Выбрать папку ядра", onClick = {
                services.pickCoreDir()?.let {
                    runCore(CoreSource.Local, "Ядро перезагружено из папки.")
                }
            })
        } else {
            Text("Локальное ядро — только десктоп/сервер", style = AppTheme.type.bodySmall, color = AppTheme.colors.textSecondary)
        }
    }
    // Status and error are reset together when a new run starts, and each run sets at most one of
    // them, so they never show at once.
    if (coreStatus != null) Text(coreStatus ?: "", style = AppTheme.type.bodySmall, color = AppTheme.colors.success)
    if (coreError != null) Text(coreError ?: "", style = AppTheme.type.bodySmall, color = AppTheme.colors.danger)

    Group("Подключения / ядро") {
        ConnectionsSection(container)
    }

    Group("Отладка ядра") {
        Segmented(
            items = listOf(0, 1, 2, 3),
            selected = settings.debugLevel,
            onSelect = remember(container) { { v: Int ->
                container.settings.update { it.copy(debugLevel = v) }
            } },
            label = remember { { v: Int -> if (v == 0) "Выкл" else "-" + "d".repeat(v) } },
        )
        val level = settings.debugLevel
        Text(
            when (level) {
                0 -> "Только состояние."
                1 -> "Движение пакетов."
                2 -> "Сессии, транспорты, ключи шифрования: для диагностики."
                else -> "Вдобавок дампы пакетов: самый медленный."
            },
            style = AppTheme.type.bodySmall,
            color = AppTheme.colors.textSecondary,
        )
    }

}

// Вид: тема и трей.
@Composable
private fun LookPage() {
    val container = LocalAppContainer.current
    val settings by container.settings.settings.collectAsState()

    Group("Тема") {
        Segmented(
            items = ThemeMode.entries,
            selected = settings.theme,
            onSelect = remember(container) { { t: ThemeMode -> container.settings.update { it.copy(theme = t) } } },
            label = remember { { t: ThemeMode -> t.label } },
        )
    }

    // The tray option is shown only on desktop; elsewhere the stored closeToTray value stays
    // unchanged.
    if (container.platform.kind == PlatformKind.Desktop) {
        Section(null) {
            Toggle(
                label = "Сворачивать в трей при закрытии",
                checked = settings.closeToTray,
                onChecked = remember(container) { { v: Boolean ->
                    container.settings.update { it.copy(closeToTray = v) }
                } },
            )
        }
    }

}
