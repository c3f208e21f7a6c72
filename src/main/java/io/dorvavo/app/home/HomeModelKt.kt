package io.dorvavo.app.home

import io.dorvavo.app.components.Status
import io.dorvavo.app.text.Fmt
import io.dorvavo.desktop.model.ConnectionMode
import io.dorvavo.desktop.model.ConnectionState
import io.dorvavo.desktop.model.Profile
import io.dorvavo.desktop.model.SubscriptionState
import io.dorvavo.desktop.model.isActive
import io.dorvavo.desktop.model.profile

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
