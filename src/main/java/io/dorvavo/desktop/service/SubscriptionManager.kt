package io.dorvavo.desktop.service

import io.dorvavo.desktop.model.AccountInfo
import io.dorvavo.desktop.model.AuthResult
import io.dorvavo.desktop.model.OrderInfo
import io.dorvavo.desktop.model.PendingOrder
import io.dorvavo.desktop.model.PlansResult
import io.dorvavo.desktop.model.Profile
import io.dorvavo.desktop.model.ProfileSource
import io.dorvavo.desktop.model.ServiceEndpoint
import io.dorvavo.desktop.model.ServiceMove
import io.dorvavo.desktop.model.ShareLinkCodec
import io.dorvavo.desktop.model.SubscriptionDocument
import io.dorvavo.desktop.model.SubscriptionException
import io.dorvavo.desktop.model.SubscriptionInvite
import io.dorvavo.desktop.model.SubscriptionKind
import io.dorvavo.desktop.model.SubscriptionState
import io.dorvavo.desktop.model.isActive
import io.dorvavo.desktop.model.profile

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the subscription session, its document and the profiles it provides in sync.
 */
class SubscriptionManager(
    private val api: SubscriptionApi,
    private val repo: SubscriptionRepository,
    private val profiles: ProfileRepository,
    private val codec: ShareLinkCodec,
    private val platform: PlatformServices,
    private val connection: ConnectionService,
    private val defaultEndpoint: ServiceEndpoint,
) {
    private val lock = Mutex()
    private val _refreshing = MutableStateFlow(false)
    /** True while a refresh runs. */
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

    /**
     * True while an active document has had no locations for less than [LOCATIONS_WAIT_MS].
     */
    private val _preparing = MutableStateFlow(false)
    val preparing: StateFlow<Boolean> = _preparing.asStateFlow()

    val state: StateFlow<SubscriptionState?> get() = repo.state

    /** Where subscription calls go: the one in use, or where a fresh install starts. */
    val endpoint: ServiceEndpoint get() = state.value?.endpoint ?: defaultEndpoint

    suspend fun plans(): PlansResult = api.plans(endpoint)

    // ---- account auth ----

    suspend fun register(email: String, password: String): AuthResult =
        signedIn(api.register(endpoint, email.trim(), password, platform.deviceName))

    /** [replaceDeviceId] names a device to replace at sign-in. */
    suspend fun login(email: String, password: String, replaceDeviceId: String? = null): AuthResult =
        signedIn(api.login(endpoint, email.trim(), password, platform.deviceName, replaceDeviceId))

    suspend fun recover(email: String, recoveryKey: String, newPassword: String): AuthResult =
        signedIn(api.recover(endpoint, email.trim(), recoveryKey.trim(), newPassword, platform.deviceName))

    /**
     * Runs under the lock, so a background refresh cannot interleave with saving the new session.
     */
    private suspend fun signedIn(auth: AuthResult): AuthResult = lock.withLock {
        val state = SubscriptionState(
            kind = SubscriptionKind.Account,
            endpoint = endpoint,
            deviceToken = auth.deviceToken,
            deviceId = auth.deviceId,
            account = auth.account,
            status = auth.account.status,
            expires = auth.account.expires,
            support = auth.account.support,
        )
        repo.save(state)
        // Best effort: failing to load the locations must not fail the login.
        runCatching { fetchAndApply(state) }.onFailure { if (it is CancellationException) throw it }
        auth
    }

    // ---- anonymous key ----

    /**
     * Fetch the document behind an invite without saving anything.
     */
    suspend fun previewKey(text: String): KeyPreview {
        val invite = SubscriptionInvite.parse(text)
            ?: throw SubscriptionException("bad_invite", "Это не ключ подписки")
        return KeyPreview(invite, api.keyDocument(invite.endpoint, invite.url))
    }

    suspend fun addKey(preview: KeyPreview) = lock.withLock {
        val state = SubscriptionState(
            kind = SubscriptionKind.Key,
            endpoint = preview.invite.endpoint,
            keyUrl = preview.invite.url,
        )
        repo.save(state)
        applyDocument(state, preview.document)
    }

    // ---- document refresh ----

    suspend fun refresh(): Boolean {
        // Checked before the flag is set, so having no session never shows a refresh in progress.
        if (state.value == null) return false
        _refreshing.value = true
        try {
            // The return inside withLock still runs the finally block, so the refreshing flag is
            // cleared on success, error and cancellation.
            lock.withLock {
                return refreshLocked()
            }
        } finally {
            _refreshing.value = false
        }
    }

    /** Caller holds [lock]. */
    private suspend fun refreshLocked(): Boolean {
        val state = repo.state.value ?: return false
        return try {
            val current = checkOrder(state)
            fetchAndApply(current)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: SubscriptionException) {
            // A rejected session removes all subscription profiles and the saved state instead of
            // just recording the error.
            if (e.unauthorized) { dropSession(); return false }
            // Keep the lines we have. A failed refresh is not a reason to lose the tunnel.
            repo.save(repo.state.value?.copy(lastError = e.message))
            false
        }
    }

    private suspend fun fetchAndApply(state: SubscriptionState) {
        if (state.kind != SubscriptionKind.Key) {
            val doc = api.document(state.endpoint, state.deviceToken)
            // The account lookup is optional; when it fails, the previous account info is kept and
            // the document still applies.
            val account = runCatching { api.account(state.endpoint, state.deviceToken) }
                .onFailure { if (it is CancellationException) throw it }.getOrNull()
            val refreshedState = state.copy(account = account ?: state.account)
            applyDocument(refreshedState, doc)
            // The move named by the document takes precedence over the one in the account info.
            follow(doc.service ?: account?.service)
            return
        }
        val doc = api.keyDocument(state.endpoint, state.keyUrl)
        applyDocument(state, doc)
        follow(doc.service)
    }

    /** Poll a pending order; a closed one, or one older than [ORDER_WAIT_MS], is cleared. */
    private suspend fun checkOrder(state: SubscriptionState): SubscriptionState {
        val pending = state.pendingOrder ?: return state
        // A pending order on a non-account state, or one older than 24 hours, is cleared without
        // asking the server.
        if (state.kind != SubscriptionKind.Account || platform.now() - pending.createdAt > ORDER_WAIT_MS) {
            val cleared = state.copy(pendingOrder = null)
            repo.save(cleared)
            return cleared
        }
        val order = try {
            api.order(state.endpoint, state.deviceToken, pending.orderId)
        } catch (e: SubscriptionException) {
            // A rejected session propagates so the refresh drops it; any other error leaves the
            // order pending for the next poll.
            if (e.unauthorized) throw e
            return state
        }
        if (order.closed) {
            val cleared = state.copy(pendingOrder = null)
            repo.save(cleared)
            return cleared
        }
        return state
    }

    /** Switches to the endpoint the service moved to, once it answers. */
    private suspend fun follow(move: ServiceMove?) {
        val target = move?.endpoint() ?: return
        val current = repo.state.value ?: return
        // An endpoint counts as the same only when both base and pin match, so a pin change alone
        // still triggers a move.
        if (target.base == current.endpoint.base && target.pin == current.endpoint.pin) return
        // Only move if the new place answers before we let go of the old one.
        try {
            api.health(target)
        } catch (_: SubscriptionException) {
            return
        }
        // A key lives on one place; re-anchor it.
        val keyUrl = when {
            current.kind == SubscriptionKind.Key && "/sub/" in current.keyUrl ->
                target.base + "/sub/" + current.keyUrl.substringAfter("/sub/")
            else -> current.keyUrl
        }
        // Saved after the health check succeeds, so a move to an unreachable endpoint leaves the
        // old one in use.
        repo.save(current.copy(endpoint = target, keyUrl = keyUrl))
    }

    /**
     * Makes the subscription profiles match the document: remote ids map to local ids, known ones
     * keep their creation time, and the rest are removed.
     */
    private suspend fun applyDocument(state: SubscriptionState, doc: SubscriptionDocument) {
        val incoming = doc.takeIf { it.status == "active" }?.profiles.orEmpty()
        val wanted = incoming.mapNotNull { remote ->
            val id = profileId(remote.id)
            val links = try {
                codec.decode(remote.link)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled refresh stops instead of being swallowed
                // as an undecodable link.
                throw e
            } catch (e: Exception) {
                // A link that fails to decode drops only that location; the rest of the document
                // still applies, and its old profile is removed below as stale.
                return@mapNotNull null
            }
            Profile.fromShare(links, id = id, createdAt = platform.now(), source = ProfileSource.Subscription)
                .copy(name = remote.name, tag = "ic_public")
                .let { p -> profiles.profiles.value.find { it.id == id }?.let { p.copy(createdAt = it.createdAt) } ?: p }
        }.associateBy { it.id }

        // The clock starts on the first active document without locations and is cleared by
        // anything else.
        val nowEmpty = doc.status == "active" && wanted.isEmpty()
        // Keeps the first timestamp across repeated empty documents, so the wait is measured from
        // when locations first went missing, not from the latest refresh.
        emptySince = if (nowEmpty) emptySince ?: platform.now() else null
        _preparing.value = waitingForLocations(platform.now())
        // Wake the background loop so it switches to the faster cadence.
        if (nowEmpty) wake.trySend(Unit)

        // New and changed profiles are written before stale ones are removed, so profiles that
        // persist are never briefly missing.
        for (p in wanted.values) profiles.upsert(p)

        // Anything that stopped arriving, including everything when the document is not active.
        val stale = profiles.profiles.value.filter {
            it.source == ProfileSource.Subscription && it.id !in wanted
        }
        val connected = connection.state.value
        if (connected.isActive) {
            // Stop a tunnel whose location is going away, or any subscription tunnel once the
            // document is no longer active.
            if (connected.profile?.id in stale.map { it.id }) {
                connection.disconnect()
            } else if (doc.status != "active" && connected.profile?.source == ProfileSource.Subscription) {
                connection.disconnect()
            }
        }
        for (p in stale) profiles.delete(p.id)

        repo.save(
            state.copy(
                // A blank title or support keeps the one we had.
                title = doc.title.ifBlank { state.title },
                status = doc.status,
                expires = doc.expires,
                support = doc.support.ifBlank { state.support },
                announce = doc.announce,
                // Dismissed outside the lock, so a dismissal during the refresh is read afresh.
                dismissedAnnounce = repo.state.value?.dismissedAnnounce ?: state.dismissedAnnounce,
                updateHours = doc.updateHours.coerceIn(1, 168),
                lastRefreshed = platform.now(),
                lastError = null,
            ),
        )
    }

    private fun profileId(remote: String) = "sub-$remote"

    private fun dropSession() {
        emptySince = null
        _preparing.value = false
        val connected = connection.state.value
        if (connected.isActive && connected.profile?.source == ProfileSource.Subscription) connection.disconnect()
        profiles.profiles.value.filter { it.source == ProfileSource.Subscription }.forEach { profiles.delete(it.id) }
        repo.save(null)
    }

    // ---- payment ----

    /** 401 spends the session; everything else is the caller's to show. */
    private suspend fun <T> authed(call: suspend (deviceToken: String) -> T): T {
        val s = repo.state.value
        if (s == null || s.kind != SubscriptionKind.Account) {
            throw SubscriptionException("unauthorized", "Войдите в аккаунт.")
        }
        try {
            return call(s.deviceToken)
        } catch (e: SubscriptionException) {
            // The lock is taken only to drop the session; the call itself runs outside it. It must
            // not be used from code that already holds the lock, because Mutex is not reentrant.
            if (e.unauthorized) lock.withLock { dropSession() }
            throw e
        }
    }

    /**
     * refresh() is called after authed returns, outside its lock, so the two do not nest.
     */
    suspend fun startTrial(): AccountInfo = authed { api.startTrial(endpoint, it) }.also { refresh() }

    suspend fun checkout(planId: String): OrderInfo {
        val order = authed { token -> api.checkout(endpoint, token, planId) }
        lock.withLock {
            // The order is recorded only if an account session still exists after the call; a
            // sign-out in between leaves nothing pending.
            repo.state.value?.takeIf { it.kind == SubscriptionKind.Account }?.let {
                repo.save(
                    it.copy(
                        pendingOrder = PendingOrder(
                            orderId = order.orderId,
                            planId = planId,
                            createdAt = platform.now(),
                            paymentUrl = order.paymentUrl,
                        ),
                    ),
                )
            }
        }
        return order
    }

    suspend fun order(orderId: String): OrderInfo {
        val order = authed { token -> api.order(endpoint, token, orderId) }
        if (order.closed) lock.withLock {
            val current = repo.state.value
            // Clears the pending order only when it is the one that closed, so a newer checkout is
            // kept.
            if (current?.pendingOrder?.orderId == orderId) repo.save(current?.copy(pendingOrder = null))
        }
        if (order.paid) refresh()
        return order
    }

    suspend fun changePassword(password: String, newPassword: String): AccountInfo =
        authed { api.changePassword(endpoint, it, password, newPassword) }
            .also { setAccount(it) }

    suspend fun removeDevice(deviceId: String): AccountInfo =
        authed { api.removeDevice(endpoint, it, deviceId) }.also { setAccount(it) }

    suspend fun signOut() = lock.withLock {
        val s = repo.state.value ?: return@withLock
        // Best effort: the local session ends even if the server call fails.
        if (s.kind == SubscriptionKind.Account) runCatching { api.logout(s.endpoint, s.deviceToken) }
        dropSession()
    }

    suspend fun deleteAccount(password: String) {
        authed { api.deleteAccount(endpoint, it, password) }
        lock.withLock { dropSession() }
    }

    fun dismissAnnounce() {
        val s = repo.state.value ?: return
        repo.save(s.copy(dismissedAnnounce = s.announce))
    }

    private suspend fun setAccount(account: AccountInfo) = lock.withLock {
        val s = repo.state.value ?: return@withLock
        repo.save(s.copy(account = account, status = account.status, expires = account.expires))
    }

    // ---- background refresh ----

    /** When an active document first arrived without locations; null otherwise. */
    private var emptySince: Long? = null
    /**
     * Conflated, so many wakes sent before the loop waits collapse into one early pass.
     */
    internal val wake = Channel<Unit>(Channel.CONFLATED)

    private fun waitingForLocations(now: Long): Boolean =
        emptySince?.let { now - it < LOCATIONS_WAIT_MS } == true

    /** Refreshes in the background on [scope] until it is cancelled. */
    fun start(scope: CoroutineScope) {
        scope.launch {
            // The first pass always refreshes, whatever lastRefreshed says.
            var first = true
            while (true) {
                val state = repo.state.value
                val now = platform.now()
                if (state != null && (first ||
                        now - state.lastRefreshed >= state.updateHours * 3_600_000L ||
                        (waitingForLocations(now) && now - state.lastRefreshed >= LOCATIONS_EVERY_MS))
                ) {
                    refresh()
                }
                first = false
                // Poll faster while waiting for locations; a wake cuts the wait short.
                _preparing.value = waitingForLocations(platform.now())
                val cadence = if (waitingForLocations(platform.now())) LOCATIONS_EVERY_MS else CHECK_EVERY_MS
                // A timeout and a wake both lead to the next pass; the result is ignored.
                withTimeoutOrNull(cadence) { wake.receive() }
            }
        }
    }

    private companion object {
        const val LOCATIONS_EVERY_MS = 15_000L
        const val LOCATIONS_WAIT_MS = 10 * 60_000L
        const val CHECK_EVERY_MS = 5 * 60_000L
        const val ORDER_WAIT_MS = 24 * 60 * 60_000L
    }
}
