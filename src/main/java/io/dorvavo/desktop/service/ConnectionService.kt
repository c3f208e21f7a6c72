package io.dorvavo.desktop.service

import io.dorvavo.app.platform.BrowserPage
import io.dorvavo.desktop.model.AccountKind
import io.dorvavo.desktop.model.CaptchaPrompt
import io.dorvavo.desktop.model.ConnectionMode
import io.dorvavo.desktop.model.ConnectionState
import io.dorvavo.desktop.model.ExitAddress
import io.dorvavo.desktop.model.LogLine
import io.dorvavo.desktop.model.Profile
import io.dorvavo.desktop.model.Traffic
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Runs the core for a profile, as a client or as the exit node, and reports how it goes: the
 * connection [state], the outside address seen through it, the active carrier, the exit node's share
 * link, pages the user has to go through ([captcha]) and the journal ([logs]).
 */
class ConnectionService(private val settings: SettingsRepository) {
    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Idle)
    val state: StateFlow<ConnectionState> = _state.asStateFlow()

    private val _exitAddress = MutableStateFlow<ExitAddress>(ExitAddress.Unknown)
    val exitAddress: StateFlow<ExitAddress> = _exitAddress.asStateFlow()

    private val _traffic = MutableStateFlow(Traffic())
    val traffic: StateFlow<Traffic> = _traffic.asStateFlow()

    private val _exitShareLink = MutableStateFlow<String?>(null)
    /** The link the core gives while this device is the exit node. */
    val exitShareLink: StateFlow<String?> = _exitShareLink.asStateFlow()

    private val _captcha = MutableStateFlow<CaptchaPrompt?>(null)
    val captcha: StateFlow<CaptchaPrompt?> = _captcha.asStateFlow()

    private val _captchaPage = MutableStateFlow<BrowserPage?>(null)
    val captchaPage: StateFlow<BrowserPage?> = _captchaPage.asStateFlow()

    private val _logs = MutableStateFlow<List<LogLine>>(emptyList())
    val logs: StateFlow<List<LogLine>> = _logs.asStateFlow()

    /** Starts or replaces the session; without [mode], the one in the settings. */
    fun connect(profile: Profile, mode: ConnectionMode = settings.settings.value.mode): Unit =
        throw NotImplementedError("Connecting through the core: Home, This device as exit node, and the journal")

    fun disconnect(): Unit =
        throw NotImplementedError("Connecting through the core: Home, This device as exit node, and the journal")

    /** Checks the outside address through the tunnel again. */
    fun refreshExitAddress(): Unit =
        throw NotImplementedError("Connecting through the core: Home, This device as exit node, and the journal")

    /** Hands the page's result to the core. */
    fun submitCaptcha(): Unit =
        throw NotImplementedError("Connecting through the core: Home, This device as exit node, and the journal")

    /** Loads the page again. */
    fun openCaptcha(): Unit =
        throw NotImplementedError("Connecting through the core: Home, This device as exit node, and the journal")

    fun dismissCaptcha(): Unit =
        throw NotImplementedError("Connecting through the core: Home, This device as exit node, and the journal")

    fun clearLogs() {
        _logs.value = emptyList()
    }

    /** Sends this device's saved [kind] sign-in to the node; throws with a message on failure. */
    suspend fun pushAccountToExit(kind: AccountKind): Unit =
        throw NotImplementedError("Third-party accounts (Yandex, Mail.ru, MAX) and carrier documents: sign in, check, sign out, create, captcha")
}
