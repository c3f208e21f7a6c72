/*
 * Holds Compose-observable state for the account screen and turns each user action into a
 * coroutine on the given scope. Most actions go through call or dialog, which refuse to start
 * while busy is set, show busy as a progress label, and route caught errors to error or
 * dialogError. Slot setup keeps openSlotId and documents together and drops results that arrive
 * after the sheet has switched slots. The plans flow runs openPlans, then checkout, which opens
 * the payment page and starts a poll; checkOrderNow sends results to the dialog while plansOpen is
 * true and to notice otherwise.
 */
package io.dorvavo.app.account

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import io.dorvavo.desktop.model.BotDocument
import io.dorvavo.desktop.model.BotException
import io.dorvavo.desktop.model.BotSlot
import io.dorvavo.desktop.model.DorvaVoBot
import io.dorvavo.desktop.model.OrderInfo
import io.dorvavo.desktop.model.PlansResult
import io.dorvavo.desktop.model.SubscriptionException
import io.dorvavo.desktop.model.SubscriptionKind
import io.dorvavo.desktop.service.AppContainer
import io.dorvavo.desktop.service.SubscriptionManager

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Everything the account screen shows: the subscription (via
 * [SubscriptionManager]), the bot slots and their documents, and the plan
 * purchase flow.
 */
class SubscriptionModel(private val container: AppContainer, private val scope: CoroutineScope) {
    private val manager = container.subscription

    /**
     * Non-null while an action runs, holding the label passed to call, dialog or checkout; any
     * non-null value stops those three from starting another action.
     */
    var busy: String? by mutableStateOf(null); private set
    var error: String? by mutableStateOf(null); private set
    var notice: String? by mutableStateOf(null); private set
    /**
     * Errors from the password and delete dialogs are kept apart from error so they can be shown
     * inside the dialog.
     */
    var dialogError: String? by mutableStateOf(null); private set
    var plansOpen: Boolean by mutableStateOf(false); private set
    var plans: PlansResult? by mutableStateOf(null); private set
    var plansError: String? by mutableStateOf(null); private set
    /**
     * The UI can write this; openPlans fills it with the first plan id, and checkout does nothing
     * while it is null.
     */
    var selectedPlan: String? by mutableStateOf(null)
    var order: OrderInfo? by mutableStateOf(null); private set
    /**
     * Set once checkOrderNow sees a paid order, which ends the poll loop; only openPlans resets
     * it.
     */
    var paid: Boolean by mutableStateOf(false); private set
    /** Slot whose setup is open (null = closed). */
    var openSlotId: String? by mutableStateOf(null); private set
    /** Documents of the open slot. */
    var documents: List<BotDocument>? by mutableStateOf(null); private set

    /**
     * Looked up again from the bot state's slots on every read, so it follows refreshes; null when
     * the sheet is closed, when slots are null, or when the id is no longer listed.
     */
    val openSlot: BotSlot? get() = openSlotId?.let { id -> container.bot.state.value.slots?.firstOrNull { it.id == id } }

    /** True when the subscription is of kind Account. */
    val isAccount: Boolean get() = manager.state.value?.kind == SubscriptionKind.Account

    fun clearNotice() { notice = null }
    fun clearDialogError() { dialogError = null }

    fun refresh() = call("Обновляю…") { manager.refresh() }

    /** Refreshes the bots (when linked) and the subscription (when present). */
    fun refreshAll() = call("Обновляю…") {
        val bot = container.bot.state.value
        // The bot refresh runs only when there is a session or at least one link; both refreshes
        // share one call, so a failure in the first skips the second.
        if (bot.session != null || bot.links.isNotEmpty()) container.bot.refresh()
        if (manager.state.value != null) manager.refresh()
    }

    fun startTrial() = call("Включаю пробный период…") { manager.startTrial() }

    fun signOut() = call("Выхожу…") { manager.signOut() }

    fun removeDevice(id: String) = call("Убираю устройство…") { manager.removeDevice(id) }

    fun reopenPayment() {
        // Only https URLs are opened; a missing pending order yields an empty string, which fails
        // the check.
        val url = manager.state.value?.pendingOrder?.paymentUrl.orEmpty()
        if (url.startsWith("https://")) container.platform.openUrl(url)
    }

    fun botSignOut() = call("Выхожу из бота…") { container.bot.signOut() }

    fun botRefresh() = call("Обновляю данные бота…") { container.bot.refresh() }

    fun removeBotLink(token: String) = call("Убираю подключение…") { container.bot.removeLink(token) }

    fun openBot() = container.platform.openUrl(DorvaVoBot.CHAT_URL)

    fun startSlot(slotId: String) = call("Запускаю место…") {
        container.bot.startSlot(slotId)
        // The notice is set only if stopSlot returns normally, because an exception jumps to the
        // handlers in call.
        notice = "Место запущено"
    }

    fun stopSlot(slotId: String) = call("Останавливаю место…") {
        container.bot.stopSlot(slotId)
        notice = "Место остановлено"
    }

    /** Open the setup sheet and load the slot's document list. */
    fun openSlotSetup(slotId: String) {
        openSlotId = slotId
        documents = null
        error = null
        // Runs outside call, so busy is not set and this load can overlap other actions; the
        // openSlotId checks discard the result if the sheet was closed or another slot opened in
        // the meantime.
        scope.launch {
            try {
                container.bot.documents(slotId).let { if (openSlotId == slotId) documents = it }
            } catch (c: CancellationException) {
                throw c
            } catch (e: BotException) {
                // On failure the sheet gets an empty list rather than leaving documents null.
                if (openSlotId == slotId) { documents = emptyList(); error = e.message }
            }
        }
    }

    fun closeSlotSetup() {
        openSlotId = null
        documents = null
    }

    fun addDocument(url: String) {
        // The slot id is captured before launching, so the add and the reload both target the slot
        // that was open at click time.
        val slotId = openSlotId ?: return
        call("Добавляю документ…") {
            container.bot.addDocument(slotId, url)
            // The list is fetched again after the change rather than patched locally.
            container.bot.documents(slotId).let { if (openSlotId == slotId) documents = it }
        }
    }

    fun removeDocument(documentId: String) {
        val slotId = openSlotId ?: return
        call("Убираю документ…") {
            container.bot.deleteDocument(slotId, documentId)
            container.bot.documents(slotId).let { if (openSlotId == slotId) documents = it }
        }
    }

    /** Checks one document and replaces it in the list. */
    fun checkDocument(documentId: String) {
        val slotId = openSlotId ?: return
        call("Проверяю документ…") {
            val checked = container.bot.checkDocument(slotId, documentId)
            // Matches on the returned document's id; if documents is null the map yields null and
            // nothing changes.
            documents = documents?.map { if (it.id == checked.id) checked else it }
        }
    }

    /** Connects the open slot with all of its documents. */
    fun connectSlot() {
        val slotId = openSlotId ?: return
        // An empty or not-yet-loaded list means nothing happens.
        val ids = documents?.map { it.id }.orEmpty()
        if (ids.isNotEmpty()) call("Подключаю место…") {
            container.bot.connectSlot(slotId, ids)
            // The sheet closes only after connectSlot succeeds, so on an error it stays open with
            // its documents.
            closeSlotSetup()
            notice = "Место настроено. Подключение появится само"
        }
    }

    fun openSupport() {
        val url = manager.state.value?.support.orEmpty()
        // Unlike the payment link, the support link may also use http.
        if (url.startsWith("https://") || url.startsWith("http://")) container.platform.openUrl(url)
    }

    fun changePassword(old: String, new: String, again: String, onDone: () -> Unit = {}) {
        val login = manager.state.value?.account?.login.orEmpty()
        // The current password is checked first, then newPasswordProblem decides; any non-null
        // message is shown in the dialog and the manager is never called.
        val problem = if (old.isEmpty()) "Введите текущий пароль" else newPasswordProblem(login, new, again)
        if (problem != null) {
            dialogError = problem
            return
        }
        dialog("Меняю пароль…") {
            manager.changePassword(old, new)
            notice = "Пароль изменён. На других устройствах войдите заново"
            // onDone runs only on success; on a SubscriptionException dialog stores the message
            // and onDone is skipped.
            onDone()
        }
    }

    fun deleteAccount(password: String, onDone: () -> Unit = {}) {
        if (password.isEmpty()) {
            dialogError = "Введите пароль"
            return
        }
        dialog("Удаляю аккаунт…") {
            manager.deleteAccount(password)
            onDone()
        }
    }

    fun openPlans() {
        // Resets order, payment flag and selection so a reopened dialog starts fresh; the previous
        // plans value stays until the new list arrives.
        plansOpen = true
        order = null
        paid = false
        plansError = null
        selectedPlan = null
        scope.launch {
            try {
                val list = manager.plans()
                // Becomes null for an empty plan list, which leaves checkout inert.
                selectedPlan = list.plans.firstOrNull()?.id
                plans = list
            } catch (c: CancellationException) {
                throw c
            } catch (e: SubscriptionException) {
                plansError = e.message
            }
        }
    }

    fun closePlans() {
        plansOpen = false
        // Cancelling stops the poll even mid-delay; otherwise the loop would wake and run one more
        // check, which would post to notice because plansOpen is false.
        pollJob?.cancel()
    }

    fun checkout() {
        val planId = selectedPlan ?: return
        // Checkout manages busy itself instead of using call, because its errors belong in
        // plansError.
        if (busy != null) return
        busy = "Оформляю заказ…"
        plansError = null
        scope.launch {
            try {
                val placed = manager.checkout(planId)
                order = placed
                if (placed.paymentUrl.startsWith("https://")) container.platform.openUrl(placed.paymentUrl)
                // poll launches its own job and returns at once, so busy clears right after the
                // order is placed, not after payment.
                poll(placed.orderId)
            } catch (c: CancellationException) {
                throw c
            } catch (e: SubscriptionException) {
                plansError = e.message
            } finally {
                busy = null
            }
        }
    }

    fun checkOrder() {
        // Without an order in the dialog, fall back to the pending order of the subscription.
        val orderId = order?.orderId ?: manager.state.value?.pendingOrder?.orderId ?: return
        // This check has no busy guard, so it can run alongside the poll.
        scope.launch { checkOrderNow(orderId) }
    }

    private var pollJob: Job? = null

    /**
     * Checks the order every [POLL_MS] while the plans dialog is open and the
     * payment hasn't arrived yet.
     */
    private fun poll(orderId: String) {
        // Only one poll runs at a time; a new checkout replaces the loop for the earlier order.
        pollJob?.cancel()
        pollJob = scope.launch {
            // The conditions are re-read after each check, so the first check comes POLL_MS (8 s)
            // after checkout and a paid result ends the loop before another delay.
            while (plansOpen && !paid) {
                delay(POLL_MS)
                checkOrderNow(orderId)
            }
        }
    }

    /**
     * ONE check, used by the button and by the poll both. If the dialog is still
     * open the result goes there; otherwise it goes to the notice on the
     * account page.
     */
    private suspend fun checkOrderNow(orderId: String) {
        try {
            val state = manager.order(orderId)
            if (plansOpen) order = state
            // paid is never set back to false here.
            if (state.paid) paid = true
            if (!plansOpen) notice = when {
                state.paid -> "Оплата получена. Подписка продлена"
                // A closed order that was not paid needs a new checkout.
                state.closed -> "Заказ ${state.orderId} не оплачен. Оформите новый"
                else -> "Оплата ещё не пришла"
            }
        } catch (c: CancellationException) {
            throw c
        } catch (e: SubscriptionException) {
            // The message goes to whichever surface the user is looking at.
            if (plansOpen) plansError = e.message else error = e.message
        }
    }

    private fun call(label: String, block: suspend () -> Unit) {
        // A second action started while one runs is dropped silently, not queued.
        if (busy != null) return
        busy = label
        error = null
        scope.launch {
            try {
                block()
            } catch (c: CancellationException) {
                throw c
            } catch (e: SubscriptionException) {
                error = e.message
            } catch (e: BotException) {
                error = e.message
            } catch (e: Exception) {
                // Exceptions without a message fall back to a fixed text.
                error = e.message ?: "Не получилось"
            } finally {
                busy = null
            }
        }
    }

    /** Like [call], but only a SubscriptionException is caught, and it lands in [dialogError]. */
    private fun dialog(label: String, block: suspend () -> Unit) {
        // Uses the same busy guard as call, so a dialog action cannot overlap any other action.
        if (busy != null) return
        busy = label
        dialogError = null
        scope.launch {
            try {
                block()
            } catch (c: CancellationException) {
                throw c
            } catch (e: SubscriptionException) {
                dialogError = e.message
            } finally {
                busy = null
            }
        }
    }

    private companion object {
        /** How often an open payment is checked for. */
        const val POLL_MS = 8_000L
    }
}
