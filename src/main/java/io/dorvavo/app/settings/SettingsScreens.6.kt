package io.dorvavo.app.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import io.dorvavo.app.components.Banner
import io.dorvavo.app.components.Field
import io.dorvavo.app.components.Group
import io.dorvavo.app.components.ProgressLine
import io.dorvavo.app.components.SecondaryButton
import io.dorvavo.app.components.Section
import io.dorvavo.app.components.TextAction
import io.dorvavo.app.components.Tone
import io.dorvavo.app.components.ValueRow
import io.dorvavo.app.nav.AppNavigator
import io.dorvavo.app.nav.Dest
import io.dorvavo.app.theme.AppTheme
import io.dorvavo.desktop.model.AccountKind
import io.dorvavo.desktop.model.CoreSource
import io.dorvavo.desktop.model.Profile
import io.dorvavo.desktop.model.TransportType
import io.dorvavo.desktop.service.AppContainer
import io.dorvavo.desktop.service.LocalAppContainer
import io.dorvavo.desktop.service.PlatformKind

// Declared elsewhere in this file: NextConnectionNote, CoreSourceChoice, CoreLogLevelChoice,
// startCoreDownload and pickCoreFile.

// Creates a profile for a signed-in Mail.ru or Yandex account, closes the login prompt
// and opens the new profile.
private fun createServiceProfile(
    container: AppContainer,
    kind: AccountKind,
    pair: Pair<AccountKind, String>,
    navigator: AppNavigator,
    pending: MutableState<Pair<AccountKind, String>?>,
) {
    // The name ends with the last six characters of the account, e.g. kind label plus "abc123" for
    // "user@abc123"; an account shorter than six characters is used whole.
    val profile = Profile(
        id = container.profiles.newId(),
        name = kind.label + " " + pair.second.takeLast(6),
        transport = if (kind == AccountKind.Mailru) TransportType.MAILRU else TransportType.VYANDEX,
        account = pair.second,
        secret = container.platform.newSecret(),
        enabled = true,
        createdAt = container.platform.now(),
    )
    // The profile is stored before the prompt is cleared and navigation happens, so the profile
    // destination can find it by id.
    container.profiles.upsert(profile)
    // Clearing the pending pair closes the login prompt; doing it after upsert keeps the prompt
    // open if storing fails.
    pending.value = null
    navigator.open(Dest.Profile(profile.id))
}

@Composable
private fun CorePage() {
    val container = LocalAppContainer.current
    val settings = container.settings.settings.collectAsState()
    val platform = container.platform
    val scope = rememberCoroutineScope()

    val downloading = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val downloadTick = remember { mutableStateOf(0) }

    // Android only shows the built-in core version; choosing a core source or file is offered on
    // other platforms only.
    if (platform.kind == PlatformKind.Android) {
        Section(null) {
            ValueRow("Встроенное ядро", platform.coreVersion)
        }
    } else {
        Group("Файл ядра") {
            CoreSourceChoice(container, settings)
        }
        val repo = settings.value.coreSource.repo
        // Bundled is checked before repo, so the built-in core row wins even if that source also
        // carries a repo.
        if (settings.value.coreSource == CoreSource.Bundled) {
            Section(null) {
                ValueRow("Встроенное ядро", platform.coreVersion)
            }
        } else if (repo != null) {
            val source = settings.value.coreSource
            // Re-read the downloaded core whenever the source or the download counter changes.
            val downloaded = remember(source, downloadTick.value) { platform.downloadedCore(source) }
            Section(null) {
                ValueRow("Скачанное ядро", downloaded?.let { "$it · $repo" } ?: "не скачано")
            }
            if (downloading.value) {
                ProgressLine("Скачиваю ядро…")
            } else {
                // With no downloaded core the button offers a first download; otherwise it checks
                // for and installs a newer release. It stays disabled where the platform cannot
                // download cores.
                SecondaryButton(
                    if (downloaded == null) "Скачать последний выпуск" else "Проверить и обновить",
                    onClick = {
                        startCoreDownload(scope, downloading, error, status, platform, source, downloaded, downloadTick)
                    },
                    enabled = platform.coreDownloadSupported,
                )
            }
            status.value?.let { Banner(it, tone = Tone.Success) }
            error.value?.let { Banner(it, tone = Tone.Danger) }
            Text(
                "Выпуск из github.com/$repo, сверенный с SHA256SUMS.txt. Мастер своей ноды всегда работает со встроенным ядром.",
                color = AppTheme.colors.textSecondary,
                style = AppTheme.type.bodySmall,
            )
        } else {
            // Any source that is neither bundled nor backed by a repo falls back to a local file
            // path, edited directly or picked through a file dialog.
            Field(
                settings.value.customCorePath,
                { v -> container.settings.update { it.copy(customCorePath = v) } },
                "Путь к файлу ядра",
                singleLine = true,
            )
            TextAction("Выбрать файл…", onClick = { pickCoreFile(scope, platform, container) })
        }
    }

    Group("Подробность журнала ядра") {
        CoreLogLevelChoice(container, settings)
    }
    NextConnectionNote()
}
