/*
 * Polls a release feed for a newer app version and drives the update flow through one state flow
 * that the UI observes. start launches a periodic loop that calls check while auto-update is
 * enabled; check fetches up to 15 releases, picks one newer than the running version and publishes
 * UpToDate, Idle, Available or Failed. install turns Available, or a Failed that still carries a
 * release, into a download job that looks up the asset's SHA-256 entry before handing the file to
 * the platform installer. skip and dismiss return the state to Idle.
 */
package io.dorvavo.desktop.service

import io.dorvavo.desktop.model.AppAsset
import io.dorvavo.desktop.model.AppRelease
import io.dorvavo.desktop.model.Outside
import io.dorvavo.desktop.model.ReleaseFeed
import io.dorvavo.desktop.model.UpdateChannel
import io.dorvavo.desktop.model.UpdateState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Updates are checked against GitHub releases.
 */
class AppUpdates(
  private val platform: PlatformServices,
  private val settings: SettingsRepository,
  private val scope: CoroutineScope,
  private val firstDelayMs: Long = 8_000,
  private val everyMs: Long = 6 * 60 * 60_000L,
) {
  /**
   * The only place update progress is kept; check and install read it to decide whether to
   * proceed.
   */
  private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
  val state: StateFlow<UpdateState> = _state
  /**
   * Serializes checks so the periodic loop and a manual check don't fetch and write state at the
   * same time.
   */
  private val lock = Mutex()
  /**
   * Set once by start and never reset, so later start calls do nothing.
   */
  private var loop: Job? = null
  /**
   * Kept so a second install cancels the running download before starting another.
   */
  private var installing: Job? = null

  fun start() {
    if (loop != null) return
    loop = scope.launch {
      delay(firstDelayMs)
      // Runs until the scope is cancelled; the setting is read on each pass, so turning
      // auto-update on or off takes effect at the next interval.
      while (true) {
        if (settings.settings.value.autoUpdate) check(manual = false)
        delay(everyMs)
      }
    }
  }

  /**
   * Returns early with the release in hand while a download or install is running, so a periodic
   * check can't overwrite that progress state with Checking, Available or Idle. Gives the release it
   * offers, else null; the [channel] Nightly takes pre-releases too.
   */
  suspend fun check(
    channel: UpdateChannel = settings.settings.value.updateChannel,
    manual: Boolean = true,
  ): AppRelease? {
    when (val current = _state.value) {
      is UpdateState.Downloading -> return current.release
      is UpdateState.Installing -> return current.release
      else -> Unit
    }
    return lock.withLock {
      // Automatic checks stay silent: they never show Checking, and a network error falls back to
      // Idle instead of Failed.
      if (manual) _state.value = UpdateState.Checking
      val body = try {
        platform.httpText(Outside.url("https://api.github.com/repos/${platform.clientRepo}/releases?per_page=15"))
      } catch (e: CancellationException) {
        // Rethrown so cancelling the scope stops the check instead of reporting it as a failure.
        throw e
      } catch (e: Exception) {
        _state.value = if (manual) {
          UpdateState.Failed("Не удалось проверить обновления: ${e.message ?: "нет связи"}", null)
        } else {
          UpdateState.Idle
        }
        return@withLock null
      }
      // Recorded after a successful fetch, so a check that finds nothing newer still counts as
      // done.
      settings.update { it.copy(updateCheckedAt = platform.now()) }
      val release = ReleaseFeed.newer(ReleaseFeed.releases(body, channel == UpdateChannel.Nightly), platform.appVersion)
      _state.value = when {
        release == null -> if (manual) UpdateState.UpToDate else UpdateState.Idle

        // A skipped release is hidden only from automatic checks.
        !manual && release.tag == settings.settings.value.skippedUpdate -> UpdateState.Idle

        else -> UpdateState.Available(
          release,
          if (platform.updateInstallSupported) platform.updateAsset(release.assets) else null,
        )
      }
      (_state.value as? UpdateState.Available)?.release
    }
  }

  fun install() {
    val current = _state.value
    val available = when (current) {
      is UpdateState.Available -> current
      is UpdateState.Failed -> current.release?.let {
        // Failed keeps only the release, so the asset is looked up again.
        UpdateState.Available(it, if (platform.updateInstallSupported) platform.updateAsset(it.assets) else null)
      } ?: return
      else -> return
    }
    val release = available.release
    val asset = available.asset
    // With no installable asset, the release page opens instead, or the latest-releases page when
    // pageUrl is empty.
    if (asset == null) {
      platform.openUrl(release.pageUrl.ifEmpty { Outside.url("https://github.com/${platform.clientRepo}/releases/latest") })
      return
    }
    installing?.cancel()
    installing = scope.launch { download(release, asset) }
  }

  private suspend fun download(release: AppRelease, asset: AppAsset) {
    // Shows zero received against the asset's declared size while the checksum file is fetched.
    _state.value = UpdateState.Downloading(release, 0, asset.size)
    try {
      // A release without checksum metadata is not trusted enough to execute.
      val checksums = release.checksums
        ?: throw IllegalStateException("В релизе нет SHA256SUMS.txt: без контрольной суммы не устанавливаю")
      val checksumText = platform.httpText(checksums.downloadUrl)
      // The checksum file is parsed into a map keyed by file name; with no entry for this asset,
      // nothing is downloaded.
      val expectedSha256 = ReleaseFeed.checksums(checksumText)[asset.name]
        ?: throw IllegalStateException("В SHA256SUMS.txt нет суммы для ${asset.name}")
      // Each progress callback replaces the state, using asset.size when the reported total is
      // zero or negative.
      val file = platform.downloadUpdate(asset, expectedSha256) { received, total ->
        _state.value = UpdateState.Downloading(release, received, if (total > 0) total else asset.size)
      }
      _state.value = UpdateState.Installing(release, null)
      val result = platform.installUpdate(file)
      // The installer's message is kept in Installing, or becomes the Failed text.
      _state.value = if (result.started) UpdateState.Installing(release, result.message) else UpdateState.Failed(
        result.message ?: "Не удалось запустить установку",
        release,
      )
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // Failed keeps the release so install can retry and skip can still record its tag.
      _state.value = UpdateState.Failed(e.message ?: "Не удалось скачать обновление", release)
    }
  }

  fun skip() {
    val release = when (val current = _state.value) {
      is UpdateState.Available -> current.release
      is UpdateState.Failed -> current.release
      else -> null
    } ?: return
    settings.update { it.copy(skippedUpdate = release.tag) }
    _state.value = UpdateState.Idle
  }

  fun dismiss() {
    // A running download can't be dismissed; dismissing any other state does not cancel a job.
    if (_state.value !is UpdateState.Downloading) _state.value = UpdateState.Idle
  }
}
