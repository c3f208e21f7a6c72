package io.dorvavo.desktop.service

import io.dorvavo.desktop.data.AppData
import io.dorvavo.desktop.data.HttpBotApi
import io.dorvavo.desktop.data.HttpSubscriptionApi
import io.dorvavo.desktop.data.RedirectSignIn
import io.dorvavo.desktop.model.CoreSource
import io.dorvavo.desktop.model.DorvaVoId
import io.dorvavo.desktop.model.Outside
import io.dorvavo.desktop.model.ServiceEndpoint
import io.dorvavo.desktop.model.ShareLinkCodec
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The program's services, created once per process by its start (desktop `main`, the Android start)
 * from the [platform] and an application [scope]; the UI reaches them through `LocalAppContainer`.
 */
class AppContainer(
    val platform: PlatformServices,
    private val scope: CoroutineScope,
) {
    /**
     * Properties initialize in declaration order, so each service below has to stay after the ones
     * it is given.
     */
    val settings = SettingsRepository(AppData.dir)
    val profiles = ProfileRepository(AppData.dir)
    val accounts = Accounts(platform.accountBrowser(), AppData.dir, scope)
    /**
     * Needs `settings` and `accounts` already built; declared above `accounts`, it would receive
     * null.
     */
    val connection = ConnectionService(settings, platform, accounts)
    val updates = AppUpdates(platform, settings, scope)
    val scripts: ScriptRepository = FileScriptRepository(AppData.dir, platform::inspectTransport)
    val scriptUpdater = ScriptUpdater(platform, scripts, settings)
    val scriptSettings = ScriptSettingsService(platform.settingsPageHost, scripts, platform)
    val botApi = HttpBotApi()
    /**
     * One codec instance is shared by the bot and the subscription manager.
     */
    val shareCodec = ShareLinkCodec()
    /**
     * Takes `connection` so that dropping an account profile can end a session running through it.
     */
    val bot = BotAccountManager(botApi, profiles, shareCodec, connection, settings, scope)
    val subscription = SubscriptionManager(
        HttpSubscriptionApi(),
        FileSubscriptionRepository(AppData.dir),
        profiles,
        shareCodec,
        platform,
        connection,
        DEFAULT_ENDPOINT,
    )

    /**
     * Signing in needs the client id of this build, the `dorvavo.signin.client` setting, and takes the
     * identity provider from `dorvavo.signin.issuer`; with no client id, signing in answers "unsupported".
     */
    val signIn: SignInSupport = System.getProperty("dorvavo.signin.client")?.let { client ->
        RedirectSignIn(client, SIGN_IN_REDIRECT, Outside.url(System.getProperty("dorvavo.signin.issuer") ?: DorvaVoId.ISSUER), platform::openUrl)
    } ?: NoSignIn
    /** The core put on a server: the downloaded release of its source, else the built-in core. */
    val nodeWizard = NodeWizardService { source ->
        platform.downloadedCore(CoreSource.valueOf(source.name))?.let { File(AppData.dir, "core/${source.name}") }
            ?: System.getProperty("dorvavo.core")?.let { File(it).absoluteFile.parentFile }
    }
    val phpHosting = PhpHostingService()

    /** A `dorvavo://` link the program was opened with; the UI opens it in AddKey and clears it. */
    val incomingLink = MutableStateFlow<String?>(null)

    /** A key waiting for the AddKey screen. */
    val pendingKey = MutableStateFlow<String?>(null)

    /** Starts the background work nothing else starts (the UI starts the update checks itself). */
    fun start() {
        subscription.start(scope)
        // Launched rather than awaited, so `start` returns before the bot answers; `refresh` keeps
        // its own errors in the state.
        scope.launch { bot.refresh() }
        accounts.checkAllInBackground()
        // «Подключаться при запуске»: the selected profile, in the role it last ran in.
        if (settings.settings.value.autoConnect) {
            // The selected profile, else the first one; with no profiles nothing connects.
            val list = profiles.profiles.value
            (list.find { it.id == settings.settings.value.selectedProfileId } ?: list.firstOrNull())?.let { connection.connect(it) }
        }
    }

    private companion object {
        /** The subscription service a fresh install talks to; [HttpSubscriptionApi] passes it through Outside. */
        val DEFAULT_ENDPOINT = ServiceEndpoint("https://service.vendor.example")

        /** Where the sign-in page sends the browser back; the system hands this link to `main`. */
        const val SIGN_IN_REDIRECT = "dorvavo://signin"
    }
}
