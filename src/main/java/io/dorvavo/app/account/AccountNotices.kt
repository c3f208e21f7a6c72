package io.dorvavo.app.account

import io.dorvavo.app.text.Fmt
import io.dorvavo.desktop.model.BotState
import io.dorvavo.desktop.model.DorvaVoBot

// Keys of notices already handled. The ending key carries the expiry date, so a new
// expiry date brings the notice back.
private const val K_ACTIVE = "~active"
private const val K_ENDED = "ended"
private const val K_PAUSED = "paused"

/**
 * The account notices due now, built from the desktop state:
 *  - the subscription has ended after having been active (K_ACTIVE -> K_ENDED);
 *  - the subscription runs out within three days (dates in the account's time zone);
 *  - the connection is paused (connectionNote is one of the two pause messages);
 *  - the pending invoice has been paid.
 *
 * Returns the notices not yet in [noticed] and the full set of current keys.
 */
fun accountNotices(
    s: BotState,
    noticed: Set<String>,
    nowMillis: Long,
    offsetSeconds: Int,
): Pair<List<AccountNotice>, Set<String>> {
    // Without a session nothing is reported, and the returned empty key set drops every saved
    // marker.
    val session = s.session ?: return emptyList<AccountNotice>() to emptySet()
    val result = LinkedHashMap<String, AccountNotice?>()

    val sub = s.subscription
    if (sub == null) {
        // No subscription data: keep the active, ended and ending markers that were set, so a
        // later inactive subscription still reports the end, and only once.
        noticed.filter { it == K_ACTIVE || it == K_ENDED || it.startsWith("ending:") }.forEach { result[it] = null }
    } else if (sub.isActive) {
        // The marker records that the subscription was once active; without it an inactive
        // subscription raises no end notice.
        result[K_ACTIVE] = null
        val daysHence = if (sub.expiresAt > 0) daysLeft(sub.expiresAt, nowMillis) else -1
        // daysLeft 0 or below, or -1 for an unknown expiry, shows nothing; only one to three days
        // ahead warns.
        if (daysHence in 1..3) {
            val how = if (session.viaTelegram) {
                "Продлите место в @${DorvaVoBot.USERNAME} или купите новое в разделе «Подписка»"
            } else {
                "Купите новое место в разделе «Подписка»"
            }
            // The expiry time is in the key, so a renewed subscription with a new date warns
            // again.
            result["ending:${sub.expiresAt}"] = AccountNotice(
                key = "ending:${sub.expiresAt}",
                title = "Подписка заканчивается",
                text = "${Fmt.daysLeft(daysHence).replaceFirstChar { it.uppercase() }}, " +
                    "до ${Fmt.date(sub.expiresAt, offsetSeconds)}. $how",
            )
        }
    } else if (K_ACTIVE in noticed || K_ENDED in noticed) {
        result[K_ENDED] = AccountNotice(
            key = K_ENDED,
            title = "Подписка закончилась",
            text = "Подключения не работают. Купите подписку в разделе «Подписка»",
        )
    }

    // Pause is found only by exact text match of these two messages; any other wording gives no
    // notice.
    if (s.connectionNote == "Подключения приостановлены и заняли все места. Возобновите одно в @${DorvaVoBot.USERNAME}, в «Мои подключения»: оно заработает само" ||
        s.connectionNote == "Подключение приостановлено и держит место, из приложения его не возобновить. Купите ещё одно в разделе «Подписка»"
    ) {
        result[K_PAUSED] = AccountNotice(K_PAUSED, "Подключение приостановлено", s.connectionNote)
    }

    val paidInvoice = s.pendingInvoice?.invoice?.takeIf { it.paid }
    if (paidInvoice != null) {
        // Keyed by invoice id, so each paid invoice is announced once.
        result["paid:${paidInvoice.id}"] = AccountNotice(
            key = "paid:${paidInvoice.id}",
            title = "Оплата получена",
            text = "Место добавлено, подключение появится само",
        )
    }

    // A key is fresh only if it is new and carries a notice; marker keys map to null, so they are
    // kept in the returned set but never shown.
    val fresh = result.filterKeys { it !in noticed && result[it] != null }
    return fresh.values.filterNotNull() to result.keys
}
