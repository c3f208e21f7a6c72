package io.dorvavo.app.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier

import io.dorvavo.app.components.Group
import io.dorvavo.app.components.PrimaryButton
import io.dorvavo.app.components.RowItem
import io.dorvavo.app.components.Section
import io.dorvavo.app.components.SecondaryButton
import io.dorvavo.app.components.Toaster
import io.dorvavo.app.components.ValueRow
import io.dorvavo.app.components.localToaster
import io.dorvavo.app.text.Fmt
import io.dorvavo.app.theme.AppTheme
import io.dorvavo.desktop.model.UpdateState
import io.dorvavo.desktop.service.AppContainer
import io.dorvavo.desktop.service.localAppContainer

import kotlinx.coroutines.launch

// ── «О приложении» ───────────────────────────────────────────────────────────

@Composable
private fun AboutPage() {
    val c = localAppContainer.current
    val toaster = localToaster.current
    val scope = rememberCoroutineScope()
    val platform = c.platform
    val settings by c.settings.settings.collectAsState()
    // Every update state change recomposes the page, so the release row and the install button
    // follow the updater without polling.
    val upd by c.updates.state.collectAsState()
    // Счётчик тапов по версии; когда есть что сказать, возвращает текст для тоста.
    val taps = remember(c) { VersionTaps(c.settings) }

    Section {
        // The toaster shows a message only when tap() returns text; other taps show nothing.
        RowItem("Версия приложения", null, platform.appVersion, onClick = {
            taps.tap()?.let(toaster::show)
        })
        ValueRow("Ядро DorvaVo", platform.coreVersion)
        ValueRow(
            "Последний выпуск",
            when (val u = upd) {
                // A zero timestamp means no check has ever finished. Otherwise the elapsed time
                // since the last check is shown, e.g. now minus a time 90 000 ms earlier is 90 000
                // ms.
                UpdateState.Idle -> if (settings.updateCheckedAt == 0L) "не проверялось"
                    else "проверено ${Fmt.ago(platform.now() - settings.updateCheckedAt)}"
                UpdateState.Checking -> "проверяю…"
                UpdateState.UpToDate -> "у вас последняя версия"
                is UpdateState.Available -> u.release.version
                is UpdateState.Downloading -> "скачиваю ${u.release.version}…"
                is UpdateState.Installing -> "${u.release.version}: установка"
                is UpdateState.Failed -> u.message
            },
        )
    }
    (upd as? UpdateState.Available)?.let { av ->
        PrimaryButton("Обновить до ${av.release.version}", onClick = c.updates::install, modifier = Modifier.fillMaxWidth())
    }
    // The check runs in the composition scope, so leaving this page cancels an unfinished check
    // and its toasts.
    SecondaryButton("Проверить обновления", onClick = { scope.launch { checkUpdatesTask(c, toaster) } }, modifier = Modifier.fillMaxWidth())

    Section(content = { aboutLinks(c, settings) })

    // Канал обновлений виден только в режиме разработчика.
    if (settings.developerMode) {
        Group("Канал обновлений") { aboutChannel(c, settings, this) }
    }

    Section(title = "Исходный код") {
        val openUrl = platform::openUrl
        RowItem("Ядро DorvaVo (форк)", value = "github.com/fork-maintainer/DorvaVo", onClick = { openUrl("https://github.com/fork-maintainer/DorvaVo") })
        RowItem("Ядро DorvaVo (оригинал)", value = "github.com/upstream-author/DorvaVo", onClick = { openUrl("https://github.com/upstream-author/DorvaVo") })
        RowItem("Это приложение", value = "github.com/${platform.clientRepo}", onClick = { openUrl("https://github.com/${platform.clientRepo}") })
    }

    Text(
        text = "DorvaVo — экспериментальный проект без независимого аудита безопасности. Не публикуйте ключи и ссылки dorvavo://.",
        color = AppTheme.colors.textMuted,
        style = AppTheme.type.bodySmall,
    )
}

/** Ручная проверка обновлений. */
private suspend fun checkUpdatesTask(c: AppContainer, toaster: Toaster) {
    // The channel comes from the settings at click time rather than the collected state, so a
    // channel change made just before the check is used.
    val found = c.updates.check(c.settings.settings.value.updateChannel)
    if (found != null) toaster.show("Доступен выпуск ${found.version}")
    else {
        // This toast is always shown before the beta hint, so the hint reads as a follow-up to it.
        toaster.show("Это последняя версия ${c.platform.appVersion}")
        // Подсказка про бета-канал: выбран стабильный канал, а сборка предварительная.
        if (c.settings.settings.value.updateChannel == UpdateChannel.STABLE && c.platform.appVersion.contains("-"))
            toaster.show("Хотите нестабильные сборки? Настройка → Канал обновлений → Бета")
    }
}
