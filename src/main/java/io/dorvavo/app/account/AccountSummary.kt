/*
 * Turns a BotState into the data for the subscription block. accountSummary returns null when
 * there is no session. Otherwise it picks the sign-in label and then builds either an active
 * summary with a list of facts or an inactive one. daysLeft turns the expiry time into whole days,
 * and ATTENTION_DAYS decides when the block switches to the warning tone. The caller passes in the
 * current time and the offset, so the result depends only on the arguments.
 */
package io.dorvavo.app.account

import io.dorvavo.app.text.Fmt
import io.dorvavo.desktop.model.BotState

/** Сводка для блока «Подписка» во вкладке. */
internal data class AccountSummary(
    val signIn: String,
    val state: String,
    val tone: SummaryTone,
    val facts: List<Pair<String, String>>,
    val active: Boolean,
    val buyLabel: String,
    val renewInBot: Boolean,
    val note: String?,
)

/** Дней до момента (в секундах), округляя вверх («10 дней», а не отсчёт часов). */
internal fun daysLeft(expiresAt: Long, nowMillis: Long): Int {
    /**
     * expiresAt is in seconds and nowMillis is in milliseconds, so the expiry is scaled up before
     * the subtraction.
     */
    val millisLeft = expiresAt * 1000 - nowMillis
    if (millisLeft <= 0) return 0
    /**
     * This is ceiling division: 1 ms left gives 1 day, exactly 86,400,000 ms gives 1, and
     * 86,400,001 ms gives 2.
     */
    return ((millisLeft + DAY_MS - 1) / DAY_MS).toInt()
}

internal fun accountSummary(s: BotState, nowMillis: Long, offsetSeconds: Int): AccountSummary? {
    val session = s.session ?: return null
    val signIn = when {
        !session.viaTelegram -> "по почте"
        session.username.isNotBlank() -> "Telegram, @${session.username}"
        else -> "Telegram"
    }
    val sub = s.subscription
    return if (sub != null && sub.isActive) {
        // -1 stands for "no expiry date" and lies outside 0..ATTENTION_DAYS, so it never sets
        // attention.
        val days = if (sub.expiresAt > 0) daysLeft(sub.expiresAt, nowMillis) else -1
        // The range is inclusive, so 0 to 3 remaining days all count as expiring soon.
        val attention = days in 0..ATTENTION_DAYS
        val until = if (sub.expiresAt > 0) {
            "${Fmt.date(sub.expiresAt, offsetSeconds)}, ${Fmt.daysLeft(days)}"
        } else {
            null
        }
        val facts = buildList {
            // With several seats, traffic is listed only once some has been used, with no limit
            // shown.
            if (sub.maxSessions > 1) {
                // Несколько мест: показываем ближайшее окончание и общий трафик.
                add("Мест" to sub.maxSessions.toString())
                if (until != null) {
                    val tariff = sub.planName.takeIf(String::isNotBlank)
                        ?.let { " (тариф $it)" }
                        .orEmpty()
                    add("Ближайшее окончание" to until + tariff)
                }
                if (sub.trafficUsedBytes > 0) {
                    add("Трафик всех мест" to Fmt.bytes(sub.trafficUsedBytes))
                }
            } else {
                if (sub.planName.isNotBlank()) {
                    add("Тариф" to sub.planName)
                }
                if (until != null) {
                    add("Срок" to "до $until")
                }
                // With one seat, traffic appears only when a limit is set, shown as used out of
                // limit.
                if (sub.trafficLimitBytes > 0) {
                    val traffic = "${Fmt.bytes(sub.trafficUsedBytes)} из ${Fmt.bytes(sub.trafficLimitBytes)}"
                    add("Трафик" to traffic)
                }
            }
        }
        AccountSummary(
            signIn = signIn,
            state = if (attention) "Заканчивается: ${Fmt.daysLeft(days)}" else "Действует",
            tone = if (attention) SummaryTone.Attention else SummaryTone.Ok,
            facts = facts,
            active = true,
            buyLabel = "Купить ещё место",
            renewInBot = session.viaTelegram,
            note = if (attention && !session.viaTelegram) {
                "Продлить место из приложения пока нельзя. Когда срок закончится, купите подписку заново"
            } else {
                null
            },
        )
    } else {
        // A null subscription means it is still loading, so the state shows "Обновляю…" with the
        // Unknown tone; a present but inactive one gets Attention.
        AccountSummary(
            signIn = signIn,
            state = if (sub == null) "Обновляю…" else "Нет действующей подписки",
            tone = if (sub == null) SummaryTone.Unknown else SummaryTone.Attention,
            facts = emptyList(),
            active = false,
            buyLabel = "Купить подписку",
            renewInBot = false,
            note = null,
        )
    }
}

private const val ATTENTION_DAYS = 3
private const val DAY_MS = 86_400_000L
