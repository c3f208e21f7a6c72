package io.dorvavo.app.home

import io.dorvavo.app.components.Status
import io.dorvavo.app.servers.isOwnNode
import io.dorvavo.app.shell.toggleConnection
import io.dorvavo.app.text.Fmt
import io.dorvavo.desktop.model.AccountKind
import io.dorvavo.desktop.model.AppSettings
import io.dorvavo.desktop.model.AuthStatus
import io.dorvavo.desktop.model.ConnectionMode
import io.dorvavo.desktop.model.ConnectionState
import io.dorvavo.desktop.model.Profile
import io.dorvavo.desktop.model.SubscriptionState
import io.dorvavo.desktop.model.isActive
import io.dorvavo.desktop.model.managed
import io.dorvavo.desktop.model.profile
import io.dorvavo.desktop.service.AppContainer

/**
 * Home's decisions, lifted out of the screen. Everything here is a function of the shared layer's
 * state — no clock except [banner]'s explicit `nowMillis`, no storage beyond the settings writes
 * Home owns (which profile is picked, the tunnel and system-proxy toggles).
 */
class HomeModel(private val container: AppContainer) {
    /**
     * Each call reads the container's current state rather than a copy taken at construction.
     */
    private val connection = container.connection
    private val settings = container.settings

    /** The picked profile, falling back to the first one on a fresh list (or a deleted pick). */
    fun selected(list: List<Profile> = container.profiles.profiles.value): Profile? =
        list.find { it.id == settings.settings.value.selectedProfileId } ?: list.firstOrNull()

    /** Picking a profile only selects it — connecting stays an explicit toggle. */
    fun choose(profile: Profile) = settings.update { it.copy(selectedProfileId = profile.id) }

    /**
     * Switching while connected as a client reconnects to the new profile in place; otherwise
     * nothing happens.
     */
    fun switchTo(profile: Profile) {
        // Returns early while idle or failed, so choosing a profile never starts a connection by
        // itself.
        if (!connection.state.value.isActive) return
        // In exit mode a profile switch is ignored while running.
        if (settings.settings.value.mode != ConnectionMode.Client) return
        connection.connect(profile, ConnectionMode.Client)
    }

    /** The one toggle: working → off; off → work in the chosen role. */
    fun toggle() = toggleConnection(container)

    /**
     * The full-tunnel switch on the hero: persist, and if connected — reconnect the current profile
     * right away.
     */
    fun setFullTunnel(on: Boolean) {
        settings.update { it.copy(fullTunnel = on) }
        val state = connection.state.value
        // Reconnects the profile the connection holds, not the selected one, so the new fullTunnel
        // value applies to what is running.
        if (state.isActive) state.profile?.let { connection.connect(it) }
    }

    /** The "adjust for my system" switch. Pure persistence, no reconnect. */
    fun setSystemProxy(on: Boolean) = settings.update { it.copy(systemProxy = on) }

    /**
     * Profiles grouped as "Подписка" (managed), "Мои серверы" (own nodes), "Остальные".
     * Empty groups are dropped.
     */
    fun groups(list: List<Profile>): List<Pair<String, List<Profile>>> =
        listOf(
            "Подписка" to list.filter { it.managed },
            "Мои серверы" to list.filter { !it.managed && it.isOwnNode },
            "Остальные" to list.filter { !it.managed && !it.isOwnNode },
        ).filter { it.second.isNotEmpty() }

    /**
     * The first account attached to [profile] whose sign-in is expired or needs a re-check,
     * resolved against [status]. `null` = nothing to surface.
     */
    fun accountAlert(profile: Profile, status: Map<AccountKind, AuthStatus>): HomeBanner.Account? {
        // Several carriers can map to the same account kind; distinct keeps the scan to one check
        // per kind, in carrier order.
        val kinds = profile.carriers.mapNotNull { AccountKind.of(it.type) }.distinct()
        return kinds.firstNotNullOfOrNull { kind ->
            when (status[kind]) {
                is AuthStatus.Expired -> HomeBanner.Account(kind, needsCheck = false)
                is AuthStatus.NeedsCheck -> HomeBanner.Account(kind, needsCheck = true)
                else -> null
            }
        }
    }

    /**
     * What the top banner shows right now, priority: failed connection > full tunnel without
     * admin > account alert > subscription needing attention > exit mode running on this device;
     * `null` = nothing to show. [platform] here is [container]'s.
     */
    fun banner(
        state: ConnectionState,
        settings: AppSettings,
        profile: Profile?,
        status: Map<AccountKind, AuthStatus>,
        subscription: SubscriptionState?,
        nowMillis: Long,
    ): HomeBanner? {
        val platform = container.platform
        if (state is ConnectionState.Failed) return HomeBanner.Failed(state.message)
        // Exit mode never shows NeedsAdmin. A platform that offers an elevation prompt is left to
        // prompt instead of bannering.
        if (settings.mode != ConnectionMode.Exit && settings.fullTunnel &&
            platform.fullTunnelSupported && !platform.elevated && platform.fullTunnelPrompt == null
        ) {
            // Full tunnel is on but not elevated and no prompt is available — say why nothing routes.
            return HomeBanner.NeedsAdmin
        }
        // An account problem on the chosen profile outranks subscription state; a null profile
        // skips straight to the subscription check.
        profile?.let { accountAlert(it, status) }?.let { return it }
        // Only a look flagged for attention raises a banner; an active, unlimited or far-off
        // subscription falls through to the exit-mode check.
        subscription?.look(nowMillis, platform.utcOffsetSeconds)?.takeIf { it.attention }?.let { return HomeBanner.Subscription(it) }
        // Exit mode is running: this device's traffic goes through the node.
        if (state.isActive && settings.mode == ConnectionMode.Exit) return HomeBanner.ThisDevice
        return null
    }

    /**
     * Account kinds of [profile]'s carriers that can be pushed from the saved session — only while
     * a session profile is connected as a client. A kind counts if the carrier's type is one of its
     * signed-in transports and the account still has a valid session. Empty list = offer nothing.
     */
    fun pushable(profile: Profile, state: ConnectionState): List<AccountKind> {
        // Pushing needs an established client connection on a session profile; connecting,
        // reconnecting or exit mode all yield an empty list.
        if (state !is ConnectionState.Connected || state.mode != ConnectionMode.Client || !profile.session) return emptyList()
        return profile.carriers
            .mapNotNull { t -> AccountKind.of(t.type)?.takeIf { t.type in it.signedInTransports } }
            .distinct()
            .filter { container.accounts.validSession(it) != null }
    }
}

/** Days left at or below which the subscription reads "Скоро закончится" and needs attention. */
const val RENEW_SOON_DAYS = 3

internal fun SubscriptionState.look(nowMillis: Long, offsetSeconds: Int): SubLook {
    val now = nowMillis / 1000
    val trial = account?.plan?.id == "trial"
    // Revoked is checked before anything else, so it wins even over an expired or trial plan.
    val revoked = status == "revoked"
    if (revoked) {
        return SubLook("Отключена", "Доступ отключён. Обратитесь в поддержку.", true)
    }
    if (status == "expired") {
        // No subscription yet (expires == 0) reads differently from a lapsed one.
        return if (expires == 0L) {
            SubLook("Нет подписки", "Подписка не оформлена.", true)
        } else {
            SubLook("Срок вышел", "Закончилась ${Fmt.date(expires, offsetSeconds)}.", true)
        }
    }
    // Computed before the expires == 0 check, which then overrides whatever it returned for an
    // unlimited subscription.
    val days = daysLeft(now)
    if (expires == 0L) return SubLook("Активна", "Без ограничения срока.", false)
    // A null daysLeft past the status checks is treated as lapsed, even when status was not
    // "expired".
    if (days == null) {
        return SubLook("Срок вышел", "Закончилась ${Fmt.date(expires, offsetSeconds)}.", true)
    }
    val title = when {
        // A trial keeps its title near the end, but attention still follows days <=
        // RENEW_SOON_DAYS. With RENEW_SOON_DAYS = 3, 3 days left flags attention and 4 does not.
        trial -> "Пробный период"
        days <= RENEW_SOON_DAYS -> "Скоро закончится"
        else -> "Активна"
    }
    return SubLook(title, "До ${Fmt.date(expires, offsetSeconds)}: ${Fmt.daysLeft(days)}.", days <= RENEW_SOON_DAYS)
}

/** The hero status line. */
internal fun statusLine(state: ConnectionState): String = when (state) {
    ConnectionState.Idle -> "Отключено"
    is ConnectionState.Connecting -> if (state.mode == ConnectionMode.Exit) "Запуск ноды…" else "Подключаюсь…"
    is ConnectionState.Connected -> if (state.mode == ConnectionMode.Exit) "Нода работает" else "Подключено"
    is ConnectionState.Reconnecting -> "Связь прервалась, восстанавливаю…"
    is ConnectionState.Disconnecting -> "Отключаюсь…"
    is ConnectionState.Failed -> "Не подключено"
}

/** A profile row's dot: on for the connected profile, busy mid-transition, off for the rest. */
internal fun profileDot(state: ConnectionState, profileId: String): Status =
    when {
        // Only the row whose id matches the connection's profile can light up; Idle and Failed
        // rows read Off.
        state.profile?.id != profileId -> Status.Off
        state is ConnectionState.Connected -> Status.On
        // Active but not yet Connected, such as connecting or reconnecting, shows as busy.
        state.isActive -> Status.Busy
        else -> Status.Off
    }

/** A profile row's second line: its carriers, main first, and how they are used. */
internal fun profileLine(profile: Profile): String {
    val carriers = profile.carriers.map { it.type.shortLabel }.distinct().joinToString(" + ")
    return when {
        profile.stream -> "$carriers · без сервера"
        profile.session -> "$carriers · Session"
        else -> carriers
    }
}
