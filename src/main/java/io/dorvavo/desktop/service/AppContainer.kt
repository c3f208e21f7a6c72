package io.dorvavo.desktop.service

import io.dorvavo.desktop.data.AppData
import io.dorvavo.desktop.data.HttpBotApi
import io.dorvavo.desktop.data.HttpSubscriptionApi
import io.dorvavo.desktop.model.ServiceEndpoint
import io.dorvavo.desktop.model.ShareLinkCodec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The program's services, created once per process by its start (desktop `main`, the Android start)
 * from the [platform] and an application [scope]; the UI reaches them through `LocalAppContainer`.
 */
class AppContainer(
    val platform: PlatformServices,
    private val scope: CoroutineScope,
) {
    val settings = SettingsRepository(AppData.dir)
    val profiles = ProfileRepository(AppData.dir)
    val connection = ConnectionService(settings, platform)
    val updates = AppUpdates(platform, settings, scope)
    val scripts: ScriptRepository = InMemoryScriptRepository()
    val scriptUpdater = ScriptUpdater()
    val scriptSettings = ScriptSettingsService(NoSettingsPageHost)
    val accounts = Accounts()
    val bot = BotAccountManager()
    val botApi = HttpBotApi()
    val shareCodec = ShareLinkCodec()
    val subscription = SubscriptionManager(
        HttpSubscriptionApi(),
        InMemorySubscriptionRepository(),
        profiles,
        shareCodec,
        platform,
        connection,
        DEFAULT_ENDPOINT,
    )

    /** No sign-in client is configured, so signing in answers "unsupported". */
    val signIn: SignInSupport = NoSignIn
    val nodeWizard = NodeWizardService()
    val phpHosting = PhpHostingService()

    /** A `dorvavo://` link the program was opened with; the UI opens it in AddKey and clears it. */
    val incomingLink = MutableStateFlow<String?>(null)

    /** A key waiting for the AddKey screen. */
    val pendingKey = MutableStateFlow<String?>(null)

    /** Starts the background work nothing else starts (the UI starts the update checks itself). */
    fun start() {
        subscription.start(scope)
    }

    private companion object {
        /** The subscription service a fresh install talks to; [HttpSubscriptionApi] passes it through Outside. */
        val DEFAULT_ENDPOINT = ServiceEndpoint("https://service.vendor.example")
    }
}
