package io.dorvavo.desktop.service

import io.dorvavo.desktop.data.AppData
import io.dorvavo.desktop.data.HttpBotApi
import io.dorvavo.desktop.model.BotDocument
import io.dorvavo.desktop.model.BotInvoice
import io.dorvavo.desktop.model.BotLink
import io.dorvavo.desktop.model.BotPaymentMethod
import io.dorvavo.desktop.model.BotPendingInvoice
import io.dorvavo.desktop.model.BotPlan
import io.dorvavo.desktop.model.BotSession
import io.dorvavo.desktop.model.BotState
import io.dorvavo.desktop.model.BotException
import io.dorvavo.desktop.model.DorvaVoBot
import io.dorvavo.desktop.model.Profile
import io.dorvavo.desktop.model.ProfileSource
import io.dorvavo.desktop.model.ShareLinkCodec
import io.dorvavo.desktop.model.isActive
import io.dorvavo.desktop.model.profile
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * The DorvaVo account: its session, summary, places and their documents, account connections and
 * bot links, plans and invoices. The state is kept in `bot.json` in [dir]; every connection the
 * account or a bot link serves is a profile of source Bot.
 */
class BotAccountManager(
    private val api: HttpBotApi,
    private val profiles: ProfileRepository,
    private val codec: ShareLinkCodec,
    private val connection: ConnectionService,
    private val settings: SettingsRepository,
    private val scope: CoroutineScope,
    dir: File = AppData.dir,
) {
    private val file = File(dir, "bot.json")
    /**
     * Keys this build does not know are skipped instead of failing the whole load.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * A missing or unreadable `bot.json` starts from an empty state, which the next `update`
     * writes over.
     */
    private val saved = MutableStateFlow(runCatching { json.decodeFromString<BotState>(file.readText()) }.getOrNull() ?: BotState())
    val state: StateFlow<BotState> = saved.asStateFlow()

    /**
     * Keeps the data fresher while the returned handle is open (the account screen is shown);
     * signed out, there is nothing to watch.
     */
    fun watch(): AutoCloseable = if (state.value.session == null) AutoCloseable {} else scope.launch {
        // Runs until the handle's `cancel`; `refresh` keeps ordinary failures in the state, so one
        // failed fetch does not end the loop.
        while (true) {
            refresh()
            delay(WATCH_MS)
        }
    }.let { job -> AutoCloseable { job.cancel() } }

    /**
     * Fetches the account and re-reads every link; a failure is kept in [BotState.lastError], and a
     * session the bot no longer accepts is signed out here.
     */
    suspend fun refresh() {
        val session = state.value.session
        try {
            // Hand-added links are rechecked even when signed out.
            val own = state.value.links.filter { !it.account }.map { recheck(it) }
            // Signed out, the state keeps only the hand-added links.
            if (session == null) return update { it.copy(links = own) }
            val account = api.account(session.token)
            val old = state.value.links.filter { it.account }
            // Items without a connect token are skipped; the profile id `bot-<id>` stays the same
            // across refreshes, so the same profile is overwritten.
            val ours = account.connections.filter { it.connectToken.isNotEmpty() }.map { item ->
                recheck(BotLink(item.connectToken, "bot-${item.id}", account = true, status = item.status))
            }
            // Account links the bot no longer lists lose their profiles.
            old.filter { o -> ours.none { it.profileId == o.profileId } }.forEach { profiles.delete(it.profileId) }
            // Paused connections that fill every place can only be resumed in the bot, or by buying another place.
            val paused = ours.isNotEmpty() && ours.all { it.status == "paused" } && account.slots.none { it.canStart }
            update {
                it.copy(
                    subscription = account.subscription,
                    slots = account.slots,
                    links = ours + own,
                    lastError = null,
                    connectionNote = if (!paused) null else if (session.viaTelegram) PAUSED_TELEGRAM else PAUSED_EMAIL,
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling `watch` ends the loop instead of showing up as
            // `lastError`.
            throw e
        } catch (e: Exception) {
            // Only an "unauthorized" answer to an existing session signs out; any other failure is
            // only shown.
            if (e is BotException && e.code == "unauthorized" && session != null) dropSession()
            else update { it.copy(lastError = e.message ?: "Бот не ответил") }
        }
    }

    suspend fun signOut() {
        val token = state.value.session?.token ?: return
        // Signing out of this device does not wait on the bot: a session it cannot end runs out by itself.
        try { api.endSession(token) } catch (_: BotException) {}
        dropSession()
    }

    /** Trades the sign-in [code] and its PKCE [verifier] for a session. */
    suspend fun exchange(code: String, verifier: String, redirectUri: String): BotSession = api.session(code, verifier, redirectUri)

    suspend fun completeLogin(session: BotSession) {
        update { it.copy(session = session, preparing = true, lastError = null) }
        refresh()
        update { it.copy(preparing = false) }
    }

    /** Adds a connection link from the bot and returns its profile. */
    suspend fun addLink(link: String): Profile {
        // A link without a connect token is rejected before anything changes.
        val token = DorvaVoBot.connectToken(link) ?: throw BotException("bad_link", "Это не ссылка из бота")
        // A link the list holds already stays one entry (the account's, when the account serves it).
        val known = state.value.links.firstOrNull { it.token == token }
        // Reusing the known profile id makes the upsert replace that profile instead of adding a
        // second one.
        val id = known?.profileId ?: profiles.newId()
        val added = linked(known ?: BotLink(token, id))
        // Filtering by token before appending leaves one entry per token, now at the end of the
        // list.
        update { s -> s.copy(links = s.links.filter { it.token != token } + added) }
        // `linked` has just upserted this id, so `first` finds it.
        return profiles.profiles.value.first { it.id == id }
    }

    suspend fun removeLink(token: String) {
        // «Убрать» stands on the links added by hand.
        val link = state.value.links.firstOrNull { it.token == token && !it.account } ?: return
        forget(link.profileId)
        update { s -> s.copy(links = s.links - link) }
    }

    suspend fun startSlot(slotId: String) {
        // Refetched so the slot's new status reaches the state.
        api.slotAction(token(), slotId, "start")
        refresh()
    }

    suspend fun stopSlot(slotId: String) {
        api.slotAction(token(), slotId, "stop")
        refresh()
    }

    suspend fun documents(slotId: String): List<BotDocument> = api.documents(token(), slotId)

    suspend fun addDocument(slotId: String, url: String) {
        api.addDocument(token(), slotId, url.trim())
    }

    suspend fun deleteDocument(slotId: String, documentId: String) = api.deleteDocument(token(), slotId, documentId)

    suspend fun checkDocument(slotId: String, documentId: String): BotDocument = api.checkDocument(token(), slotId, documentId)

    suspend fun connectSlot(slotId: String, documentIds: List<String>) {
        api.connectSlot(token(), slotId, documentIds)
        refresh()
    }

    suspend fun plans(): List<BotPlan> = api.plans(token())

    suspend fun paymentMethods(): List<BotPaymentMethod> = api.paymentMethods(token())

    /** Opens (or reuses) the pending invoice for [termCode] paid through [gateway]. */
    suspend fun checkout(termCode: String, gateway: String): BotInvoice {
        // Reused only when both term and gateway match; anything else gets a fresh idempotency
        // key.
        val pending = state.value.pendingInvoice?.takeIf { it.termCode == termCode && it.gateway == gateway }
            ?: BotPendingInvoice(termCode, UUID.randomUUID().toString(), gateway = gateway)
        // Saved before the call: a checkout cut off on the way is repeated under the same key, and the
        // bot answers it with the invoice it already issued instead of a second one.
        update { it.copy(pendingInvoice = pending) }
        val invoice = api.createInvoice(token(), termCode, gateway, pending.key)
        // The invoice is stored under its key so `checkInvoice` can ask for it by id.
        update { it.copy(pendingInvoice = pending.copy(invoice = invoice)) }
        return invoice
    }

    /** The pending invoice as the bot sees it now; null when there is none. */
    suspend fun checkInvoice(): BotInvoice? {
        val pending = state.value.pendingInvoice ?: return null
        // A pending entry whose invoice never arrived yields null.
        val invoice = api.invoice(token(), pending.invoice?.id ?: return null)
        update { it.copy(pendingInvoice = pending.copy(invoice = invoice)) }
        // A paid invoice added a place: fetch it.
        if (invoice.paid) refresh()
        return invoice
    }

    suspend fun dismissInvoice() = update { it.copy(pendingInvoice = null) }

    /** Keeps the keys of the account notices already shown. */
    fun setNoticed(keys: Set<String>) = update { it.copy(noticed = keys.toList()) }

    /**
     * Signed out, every account call fails with "unauthorized".
     */
    private fun token(): String =
        state.value.session?.token ?: throw BotException("unauthorized", "Войдите в аккаунт DorvaVo")

    /** [link] with its profile made anew from what the bot serves now; gone when the bot no longer serves it. */
    private suspend fun recheck(link: BotLink): BotLink = try {
        linked(link)
    } catch (e: BotException) {
        // Only a not-found answer marks the link gone; other errors reach the caller.
        if (!e.notFound) throw e
        // Keeps the name last stored in the state, falling back to the link's own.
        link.copy(name = state.value.links.firstOrNull { it.token == link.token }?.name ?: link.name, gone = true)
    }

    private suspend fun linked(link: BotLink): BotLink {
        val connection = api.resolve(link.token)
        val config = try {
            codec.decode(connection.link)
        } catch (e: IllegalArgumentException) {
            throw BotException("bad_response", e.message ?: "Бот прислал непонятное подключение")
        }
        val now = System.currentTimeMillis()
        // An existing profile keeps its creation time.
        val createdAt = profiles.profiles.value.firstOrNull { it.id == link.profileId }?.createdAt ?: now
        // The name from the bot replaces the one in the share config.
        profiles.upsert(Profile.fromShare(config, link.profileId, createdAt, ProfileSource.Bot).copy(name = connection.name))
        return link.copy(name = connection.name, checkedAt = now, gone = false)
    }

    /** Forgets the session and the account's connections; links added by hand stay. */
    private fun dropSession() {
        // Each account profile is dropped through `forget`, which ends a session running through
        // it first.
        state.value.links.filter { it.account }.forEach { forget(it.profileId) }
        // A fresh BotState: session, slots, invoice and notices are cleared; only hand-added links
        // carry over.
        update { BotState(links = it.links.filter { l -> !l.account }) }
    }

    /** Deletes a profile of the account: a connection through it ends first, and it stops being the selected one. */
    private fun forget(profileId: String) {
        if (connection.state.value.takeIf { it.isActive }?.profile?.id == profileId) connection.disconnect()
        profiles.delete(profileId)
        if (settings.settings.value.selectedProfileId == profileId) settings.update { it.copy(selectedProfileId = null) }
    }

    /**
     * Serializes read-modify-write and the file write, so `bot.json` matches the last value set.
     */
    @Synchronized
    private fun update(change: (BotState) -> BotState) {
        saved.value = change(saved.value)
        // The value is set before writing; a failed write throws to the caller with the new state
        // already published.
        file.writeText(json.encodeToString(saved.value))
    }

    private companion object {
        /** How often the account is fetched while the account screen is open. */
        const val WATCH_MS = 30_000L
        const val PAUSED_TELEGRAM = "Подключения приостановлены и заняли все места. Возобновите одно в @${DorvaVoBot.USERNAME}, в «Мои подключения»: оно заработает само"
        const val PAUSED_EMAIL = "Подключение приостановлено и держит место, из приложения его не возобновить. Купите ещё одно в разделе «Подписка»"
    }
}
