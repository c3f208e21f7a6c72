package io.dorvavo.app.account

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.dorvavo.app.components.Banner
import io.dorvavo.app.components.PrimaryButton
import io.dorvavo.app.components.ProgressLine
import io.dorvavo.app.components.RowItem
import io.dorvavo.app.components.Section
import io.dorvavo.app.components.SecondaryButton
import io.dorvavo.app.components.Group
import io.dorvavo.app.components.TextAction
import io.dorvavo.app.components.Tone
import io.dorvavo.app.components.ValueRow
import io.dorvavo.app.theme.AppTheme
import io.dorvavo.desktop.model.BotState
import kotlin.math.roundToInt

/**
 * Receipt for one purchase, the source of truth for the invoice screen.
 * [Pending] while the bot is still writing the invoice, [Expired] once the
 * cancellation window has passed (the bot closes it, which clears the slot from
 * the profile, but the transient slot absorbs that), [Done] when it was paid.
 */
sealed class PaymentLog {
    /** Written synchronously right after purchase succeeds, invoice not arrived yet. */
    data class Pending(val profile: Long) : PaymentLog()
    data class Expired(val profile: Long) : PaymentLog()
    data class Done(val profile: Long, val kind: PendingKind) : PaymentLog()
}

/** Newest slot for a profile id, the only real link between the lists. */
internal fun transientForProfile(slots: List<Slot>?, profile: Long?): Slot? {
    // A null profile never matches, even against slots whose profileId could otherwise compare.
    if (profile == null) return null
    // Picks the last matching slot, so when several transient slots share one profile the newest
    // entry in list order wins; a null list acts as empty.
    return slots.orEmpty().lastOrNull { it.transient && it.profileId == profile }
}

/**
 * Where the "waiting for the money" text comes from, in priority order:
 * slot -> payment log -> pending invoice -> connecting -> plain "Готовлю…".
 *
 * Slot first: its `paid` flag is the only field that says the NEXT part (the
 * channel) is coming. After the invoice is paid the statefile switches back to
 * `pending`, the parsed invoice disappears, "Готовлю…" repeats and you cannot
 * guess what follows, the peer, the channel, how long it will hang there.
 *
 * For Done the long "подключится сама" idiom is right: that node really does
 * register itself in the account by its key. For parts 2 and 3 it lies, and
 * this very dialog shows a snippet that connects them by hand.
 */
internal fun pendingStageText(pending: PendingKind?, transient: Slot?): String = when {
    // Branch order is the priority: canceled and blocked override a paid flag, and a known
    // PendingKind only matters once the slot flags have not decided the text.
    transient?.canceled == true ->
        "Чек не дошёл, но место уже оплачено. Сними и поставь его заново в приложении: дождётесь зелёную строку."
    transient?.blocked == true ->
        "Ищу промежуточную точку: у вас она ещё не поднята."
    // Paid plus Hop or Drop gets its own wording; any other paid slot, including PendingKind.Done,
    // falls to the generic "уходит" line.
    transient?.paid == true && pending == PendingKind.Hop ->
        "Оплачено. Ищу промежуточную точку: у вас она ещё не поднята."
    transient?.paid == true && pending == PendingKind.Drop ->
        "Оплачено. В следующем файле появится файл для этой станции."
    transient?.paid == true ->
        "Оплачено, уходит на соединительную станцию..."
    pending == PendingKind.Done ->
        "Платёж подтверждён: узел скоро подключится сам, жду появления в аккаунте."
    pending != null ->
        "Оплата подтверждена: жду соединительную станцию."
    // A slot that is pending but unpaid is checked last among the real states, so any PendingKind
    // from the log takes precedence over it.
    transient?.pending == true ->
        "Ещё не оплачено: возьмёте счёт и понесёте на Карту."
    else -> "Готовлю…"
}

/** Why the node was not picked up, for the first per-row client status line in the dashboard. */
internal fun memberNoticeText(m: ChainMember): String? = when {
    m.skipped == "client" -> "Не найден бинарь клиента DorvaVo, соединительная станция не запущена, ставьте ядро."
    // A non-blank err gets the same advice as a "keepers" skip, so an error text never reaches the
    // user directly.
    m.skipped == "keepers" || m.err.isNotBlank() ->
        "Соединение не пройдёт без выхода: возьмите готовый хвост во вкладке «Немного выходов», засеянный узел сгорит."
    else -> null
}

/** Limits of the transient slot for the header: " · 5 мин, бесплатно". */
internal fun transientLimitText(s: Slot?): String {
    if (s == null) return ""
    // Integer division drops partial minutes: 150 s shows as "2 мин", and under 60 s shows "0
    // мин".
    val time = "${s.ttlSeconds / 60} мин"
    // Traffic is only shown when the slot is paid-bandwidth and has a positive size; otherwise it
    // reads as free.
    val traffic = if (s.paidBw && s.bwGiB > 0) "${formatGiB(s.bwGiB)} ГиБ" else "бесплатно"
    return " · $time, $traffic"
}

/** Header of the "Готовлю,…" card, built from the timings exposed over IPC. */
internal fun pendingsStatus(connCount: Int, pendingCount: Int, t: List<PendingTiming>): String {
    // The "ещё" count is pendingCount minus one, so a pendingCount of 0 prints "ещё -1"; the chain
    // total is fixed at 4.
    var text = "$connCount/4 узлов в цепи, ещё ${pendingCount - 1}"

    // Unclaimed timings win over published ones: if any entry is still unclaimed, the publish wait
    // is not shown even when it is longer.
    val maxClaimS = t.filter { !it.claimed }.maxOfOrNull { it.claimS }

    // For claimed but unpublished entries the wait shown is paidS, not claimS; both max values are
    // null on an empty list, and then no status suffix is added.
    val maxPublishS = t.filter { it.claimed && !it.published }.maxOfOrNull { it.paidS }

    val status =
        when {
            maxClaimS != null -> "ожидают продавцов, дольше всего $maxClaimS c"

            maxPublishS != null -> "подпись выдана, публикуем, дольше всего $maxPublishS c"

            else -> null
        }
    if (status != null) {
        text += ". $status"
    }
    return text
}

/** "3 ч 20 мин" from seconds, for the renewal screen. */
internal fun durationText(seconds: Long): String {
    // Negative input is clamped to zero, so it prints "0 мин" instead of negative parts.
    val s = seconds.coerceAtLeast(0)
    val hours = s / 3600
    val minutes = (s % 3600) / 60
    return when {
        // Under an hour only minutes are shown: 3540 s gives "59 мин", 12000 s gives "3 ч 20 мин",
        // 7200 s gives "2 ч".
        hours <= 0 -> "$minutes мин"
        minutes == 0L -> "$hours ч"
        else -> "$hours ч $minutes мин"
    }
}

/** The transient slot as "the second part of the chain": status by lifecycle stage. */
@Composable
private fun TransientLinkRows(slot: Slot, chainSeq: Long) {
    when {
        slot.canceled ->
            ValueRow(
                "чек не дошёл",
                "место оплачено, не удалось выпустить чек: снимите и поставьте заново, " +
                    "уведомление накатите, мобильным данным бот не виден",
                tone = Tone.Danger
            )
        slot.blocked ->
            ValueRow(
                "ищу промежуточную точку",
                "у вас ещё не поднята соединительная станция: не дал бог убить, " +
                    "иначе средства ваши уйдут инфоингу",
                tone = Tone.Warn
            )
        slot.paid ->
            ValueRow("уходит на соединительную станцию", "оплачено, вторая часть цепи крутится")
        // `pending` came true from the network key without money: patience before money is normal.
        slot.pending ->
            ValueRow(
                "ещё не оплачено",
                "возьмёте счёт, пометите кастомным платежом и отнесёте Аркадию на Карту"
            )
        // Counts down the minutes left until the chain's second part is expected.
        chainSeq > 0 -> {
            // chainSeq is taken as a Unix time in seconds; once passed, the remainder clamps to 0
            // and shows "ещё 0 мин".
            val left = (chainSeq - System.currentTimeMillis() / 1000).coerceAtLeast(0)
            ValueRow("вторая часть цепи", "соединяется, ещё ${left / 60} мин")
        }
    }
}

/** Reason why buying the NEXT slot is blocked, or null when you can buy it. */
internal fun slotBuyBlock(status: swmesh_director.DirectorStatus?, bigCount: Int): String? {
    val st = status ?: return "соединительная станция не отвечает, жду рядом с ней"
    val kind = st.next ?: return "ядро не ответило на запрос следующего места, жду рядом с ней"
    val cap = st.maxFreeAnonymous ?: return "лимит бесплатных слотов не получен, жду рядом с ней"
    // The hop near us must reach the time where THIS slot lives: a five-minute
    // slot on a two-minute hop stays forever "ещё не успеет дожить".
    if (kind.ttlSeconds > st.hopTtlSeconds) {
        return "слот длиннее цепи: жду соединительную станцию на «Станции»"
    }
    // Real and non-real slots use separate checks; the real-slot rules below never consult the
    // free cap.
    val big = kind.real
    if (big && st.realReservedMine) return "первый слот уже куплен"
    if (big && st.realExhausted) return "первые слоты распроданы"
    // Non-real slots need room under the free cap counting the one being bought: with cap 2 and
    // bigCount 2, 3 > 2 blocks the purchase.
    if (!big && bigCount + 1 > cap) return "нужен слот первого"
    return null
}

/**
 * Whether the ready part of the chain can be tied to "the very same provider process".
 * The condition is agreed: two running authored tokens plus authored peers.
 */
internal fun anchorCapable(anchor: Boolean, simplexPort: Int): Boolean = anchor && simplexPort > 0

internal const val REGISTER_URL = "https://register.example/socks/register?invite=INVITE_CODE"

/** The word "registration" for queue notices; the short code goes in the reason. */
internal fun registrationSlotPhrase(gate: RegisterGate): String =
    listOf("вашей регистрации", "регистрации нет на этой версии ядра", regRejectText(gate))[0]

/** Registration rejection object in the human-facing Russian of the banner. */
internal fun regRejectText(gate: RegisterGate): String =
    when (gate.code) {
        RegisterGate.INVENTORY_GONE ->
            "в запасе нет бесплатных слотов, место уйдёт за деньги"
        RegisterGate.TICKET_USED -> "этот номер уже занят другим устройством"
        RegisterGate.NOT_KNOWN -> "такой номер не значится за вами"
        RegisterGate.SLOTS_CAP -> "в аккаунте уже полно бесплатных слотов"
        RegisterGate.NO_SHIM -> "на этой сборке другой каталог регистраций"
        else -> listOf("телефон отказался:", gate.message)[0]
    }

/** Remainder in megabytes for the banner. */
internal fun mbRemainLabel(bytes: Long): String = "${(bytes / 1e6).roundToInt()} MB"

/**
 * Account screen body: sign-in or subscription summary, slots or account connections,
 * connections added by bot link, and sign-out. Actions are disabled while [busy] is set.
 */
@Composable
fun DorvaVoAccountContent(
    summary: AccountSummary?,
    bot: BotState,
    busy: String?,
    error: String?,
    actions: AccountActions,
    offsetSeconds: Int = 0,
    connectedProfileId: String? = null,
) {
    // Any non-null busy text, even an empty one, counts as busy and disables the actions that take
    // idle.
    val idle = busy == null
    if (summary == null) {
        Group("Аккаунт DorvaVo") {
            Text("Вход не выполнен")
        }
        PrimaryButton("Войти в аккаунт DorvaVo", actions.onSignIn, Modifier.fillMaxWidth())
    } else {
        Section("Аккаунт DorvaVo") {
            ValueRow("Вход", summary.signIn)
            ValueRow("Подписка", summary.state)
            for ((label, value) in summary.facts) {
                ValueRow(label, value)
            }
        }
        if (bot.preparing) {
            ProgressLine("Готовлю подключение…")
        }
        AccountBanner(bot, actions, offsetSeconds)
        val pendingInvoice = bot.pendingInvoice
        PrimaryButton(
            if (pendingInvoice != null && pendingInvoice.invoice != null && pendingInvoice.waiting) "Оплатить счёт"
            else summary.buyLabel,
            actions.onBuy,
            Modifier.fillMaxWidth(),
            enabled = idle
        )
        if (summary.renewInBot) {
            SecondaryButton("Продлить место в @example_bot", actions.onRenewInBot, Modifier.fillMaxWidth())
        }
        summary.note?.let { note ->
            Text(note, color = AppTheme.colors.textSecondary, style = AppTheme.type.bodySmall)
        }
    }
    busy?.let { ProgressLine(it) }
    error?.let { Banner(it, Tone.Danger) }
    val slots = bot.slots
    // When slots exist, account-bound links are not listed; the connections section is only a
    // fallback for an empty or null slot list.
    if (!slots.isNullOrEmpty()) {
        SlotsSection(slots, offsetSeconds, idle, actions.onStartSlot, actions.onStopSlot, actions.onOpenSlot)
    } else {
        AccountConnectionsSection(
            bot.links.filter { it.account },
            bot.session?.viaTelegram == true,
            connectedProfileId,
            actions.onOpenConnection
        )
    }
    Section("Подключения по ссылке из бота") {
        // Account links go to the section above, so this list only holds links added by hand.
        for (link in bot.links.filter { !it.account }) {
            RowItem(
                link.name.ifBlank { "Подключение из бота" },
                subtitle = if (link.gone) "закончилось или заменено: возьмите новую ссылку в боте"
                else "обновляется само",
                trailing = {
                    TextAction("Убрать", { actions.onRemoveLink(link.token) }, enabled = idle)
                }
            )
        }
        RowItem(
            "Добавить ссылку из бота",
            subtitle = "link.example/…: подключение появится здесь и будет обновляться само",
            onClick = actions.onAddLink
        )
    }
    if (summary != null) {
        Section(null) {
            // Sign-out stays visible while busy but has no click handler until idle.
            RowItem("Выйти из аккаунта DorvaVo", onClick = if (idle) actions.onSignOut else null)
        }
    }
}
