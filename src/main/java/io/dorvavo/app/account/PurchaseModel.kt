package io.dorvavo.app.account

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.dorvavo.desktop.model.BotException
import io.dorvavo.desktop.model.BotPaymentMethod
import io.dorvavo.desktop.model.BotPendingInvoice
import io.dorvavo.desktop.model.BotPlan
import io.dorvavo.desktop.service.AppContainer
import io.dorvavo.desktop.service.BotAccountManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * View model of the buy-a-plan dialog: plans, payment methods, checkout and
 * polling of the outstanding invoice.
 */
class PurchaseModel(
    private val container: AppContainer,
    private val scope: CoroutineScope,
) {
    private val bot: BotAccountManager = container.bot

    var isOpen by mutableStateOf(false)
        private set

    var plans by mutableStateOf<List<BotPlan>?>(null)
        private set
    var plansError by mutableStateOf<String?>(null)
        private set
    /** The id of the selected plan (compared against a pending invoice's term code). */
    var selected by mutableStateOf<String?>(null)
        private set

    /** The payment methods the user may pay by. */
    var methods by mutableStateOf<List<BotPaymentMethod>>(emptyList())
        private set
    /** The gateway the checkout will charge. */
    var chosenGateway by mutableStateOf<String?>(null)
        private set

    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    /** A short informational line (e.g. "payment not received yet") — not an error. */
    var notice by mutableStateOf<String?>(null)
        private set

    val ui: PurchaseUi
        get() {
            // Read on every access, so the UI follows the account state without caching it here.
            val pending = bot.state.value.pendingInvoice
            return uiFor(pending)
        }

    fun uiFor(pending: BotPendingInvoice?): PurchaseUi =
        purchaseUi(plans, plansError, selected, pending, busy, error, methods, chosenGateway)

    fun clearNotice() { notice = null }

    /** Opens the dialog: loads the plans and, while the dialog stays open, polls an
     *  outstanding invoice. */
    fun open() {
        isOpen = true
        error = null
        reload()
        // Cancels a loop from an earlier open() so reopening never runs two polls at once.
        poll?.cancel()
        poll = scope.launch {
            // isOpen is rechecked after each delay, and close() also cancels the job, so polling
            // stops within one interval at most.
            while (isOpen) {
                delay(POLL_MS)
                val pending = bot.state.value.pendingInvoice
                // Polls only once an invoice has been issued and is still marked waiting; errors
                // are swallowed so one failed check does not end the loop.
                if (pending?.invoice != null && pending.waiting) {
                    try { bot.checkInvoice() } catch (_: BotException) { /* ignored while polling */ }
                }
            }
        }
    }

    /** Closing the dialog stops polling but keeps an outstanding invoice. */
    fun close() {
        isOpen = false
        poll?.cancel()
    }

    private var poll: Job? = null

    fun reload() {
        plansError = null
        scope.launch {
            val fetched = try {
                bot.plans()
            } catch (e: BotException) {
                plansError = e.message ?: "Не удалось загрузить тарифы"
                // On failure the previously loaded plans stay in place beside the error.
                return@launch
            }
            plans = fetched
            // Keeps the user's choice if the fresh list still offers it; otherwise falls back to
            // the first plan, or null on an empty list.
            if (selected !in fetched.map(BotPlan::id)) {
                selected = fetched.firstOrNull()?.id
            }
            // A failed methods request is not shown as an error; plans still display with no
            // methods.
            methods = try { bot.paymentMethods() } catch (_: BotException) { emptyList() }
            // Same rule as for plans: keep the chosen gateway if it is still offered, else the
            // first one.
            if (chosenGateway !in methods.map(BotPaymentMethod::id)) {
                chosenGateway = methods.firstOrNull()?.id
            }
        }
    }

    fun chooseGateway(id: String) {
        chosenGateway = id
    }

    fun select(id: String) {
        selected = id
        error = null
        // A pending invoice belongs to the plan it was opened for: quoting a different
        // plan must discard it, or pay() charges the OLD amount behind the new price.
        val pending = bot.state.value.pendingInvoice
        if (pending != null && pending.invoice == null && pending.termCode != id) {
            scope.launch { bot.dismissInvoice() }
        }
    }

    fun pay() {
        // Guards against a second checkout while one is still in flight.
        if (busy) return
        val pending = bot.state.value.pendingInvoice?.takeIf { it.invoice == null }
        // The term comes first from a pending invoice that has no payment link yet, then from the
        // selection, then from the first plan; with none of these, pay() returns before touching
        // busy.
        val term = pending?.termCode ?: selected ?: plans?.firstOrNull()?.id ?: return
        busy = true
        error = null
        scope.launch {
            try {
                val method = chosenGateway ?: methods.firstOrNull()?.id ?: ""
                val invoice = bot.checkout(term, method)
                // Only ever hand the money page to the browser, and never an empty link.
                if (!invoice.paid && invoice.payUrl.startsWith("https://")) {
                    container.platform.openUrl(invoice.payUrl)
                }
            } catch (e: BotException) {
                error = e.message
            } finally {
                // Runs on success and on failure, so the button never stays disabled after a
                // checkout ends.
                busy = false
            }
        }
    }

    fun reopen() {
        val invoice = bot.state.value.pendingInvoice?.invoice
        if (invoice != null && !invoice.paid && invoice.payUrl.startsWith("https://")) {
            container.platform.openUrl(invoice.payUrl)
        }
    }

    fun check() {
        error = null
        scope.launch {
            try {
                val invoice = bot.checkInvoice()
                // The notice is set only for an invoice still open; a paid or expired one needs no
                // message here.
                if (invoice != null && !invoice.paid && !invoice.expired) {
                    notice = "Оплата ещё не пришла"
                }
            } catch (e: BotException) {
                error = e.message
            }
        }
    }

    /** Dismisses the pending invoice and loads the plans if they were never loaded. */
    fun again() {
        error = null
        scope.launch {
            bot.dismissInvoice()
            // Reloads only when plans were never fetched, after the dismissal finishes.
            if (plans == null) reload()
        }
    }

    /** Closes the dialog and dismisses the pending invoice. */
    fun done() {
        close()
        scope.launch { bot.dismissInvoice() }
    }

    private companion object {
        const val POLL_MS = 5_000L
    }
}
