/*
 * Turns loaded plans, a pending invoice, payment methods and busy/error flags into a single
 * PurchaseUi state, and renders that state as a Compose column whose buttons call PurchaseActions
 * callbacks. purchaseUi checks any invoice first, then the plan-loading outcome, and otherwise
 * builds a Choose state with grouped tariffs, a resolved selection and a valid gateway. termTitle
 * and termFacts supply each row's text. PurchaseContent only reads the state it is given and
 * reports clicks back through the actions.
 */
package io.dorvavo.app.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import io.dorvavo.app.components.Banner
import io.dorvavo.app.components.PrimaryButton
import io.dorvavo.app.components.ProgressLine
import io.dorvavo.app.components.RowItem
import io.dorvavo.app.components.Section
import io.dorvavo.app.components.SecondaryButton
import io.dorvavo.app.components.TextAction
import io.dorvavo.app.components.Tone
import io.dorvavo.app.text.Fmt
import io.dorvavo.app.theme.AppTheme
import io.dorvavo.desktop.model.BotPaymentMethod
import io.dorvavo.desktop.model.BotPendingInvoice
import io.dorvavo.desktop.model.BotPlan

/** The purchase flow's pure logic: where an in-flight purchase stands, and every word it says. */

/** Group a flat tariff list by name, keeping the order the bot returned. */
internal fun tariffsOf(plans: List<BotPlan>): List<Tariff> =
    plans.groupBy { it.name }.map { (name, items) ->
        Tariff(name, items.firstNotNullOfOrNull { it.description.takeIf { d -> d.isNotBlank() } }.orEmpty(), items)
    }

/**
 * The one function deciding what the portal draws. An open invoice wins over everything.
 */
fun purchaseUi(
    plans: List<BotPlan>?,
    plansError: String?,
    selectedId: String?,
    pending: BotPendingInvoice?,
    busy: Boolean,
    error: String?,
    methods: List<BotPaymentMethod> = emptyList(),
    chosenGateway: String? = null,
): PurchaseUi {
    // The invoice is null both when nothing is pending and when a pending entry has no invoice
    // yet, and both cases fall through to the plan-based states below.
    val invoice = pending?.invoice
    // The term is null while plans are unloaded or when termCode matches no plan, so Paid, Expired
    // and Waiting can carry a null term.
    val term = plans?.firstOrNull { it.id == pending?.termCode }
    when {
        // Paid is tested before expired, so an invoice flagged as both shows as Paid.
        invoice != null && invoice.paid -> return PurchaseUi.Paid(term)
        invoice != null && invoice.expired -> return PurchaseUi.Expired(term)
        // Waiting does not depend on plans, so an open invoice is shown even while plans are
        // loading or have failed.
        invoice != null -> return PurchaseUi.Waiting(invoice, term, error)
    }
    // With no plans, a plansError gives Failed and otherwise Loading. Once plans exist, plansError
    // is ignored.
    if (plans == null) return if (plansError != null) PurchaseUi.Failed(plansError) else PurchaseUi.Loading
    if (plans.isEmpty()) return PurchaseUi.NothingOnSale
    // The pending term comes first, then the user's selectedId, then the first plan. For example,
    // a selectedId that is absent from the list selects the first plan. first() cannot throw
    // because an empty list returned above.
    val selected = plans.firstOrNull { it.id == pending?.termCode }
        ?: plans.firstOrNull { it.id == selectedId }
        ?: plans.first()
    // A chosenGateway is kept only if a method has that id. Otherwise the first method's id is
    // used, or null when there are no methods. For example, chosen "x" with methods [a, b] gives
    // "a".
    val gateway = chosenGateway.takeIf { g -> methods.any { it.id == g } } ?: methods.firstOrNull()?.id
    return PurchaseUi.Choose(tariffsOf(plans), selected, busy, error, methods, gateway)
}

/** What to call a term: its duration, or the tariff name when it has none. */
fun termTitle(p: BotPlan): String = if (p.durationDays > 0) Fmt.days(p.durationDays) else p.name

/** What a term buys, in one line: price, traffic and the single connection. */
fun termFacts(p: BotPlan): String =
    listOf(
        p.priceText,
        if (p.trafficLimitBytes > 0) "${Fmt.bytes(p.trafficLimitBytes)} трафика" else "трафик без лимита",
        "одно подключение",
    ).joinToString(" · ")

/**
 * offsetSeconds is used only to format the invoice expiry date.
 */
@Composable
internal fun PurchaseContent(ui: PurchaseUi, actions: PurchaseActions, offsetSeconds: Int = 0) {
    Column(
        Modifier.fillMaxWidth().padding(AppTheme.spacing.l),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.m),
        horizontalAlignment = Alignment.Start,
    ) {
        when (ui) {
            PurchaseUi.Loading -> ProgressLine("Загружаю тарифы…")

            is PurchaseUi.Failed -> {
                Banner(ui.message, Tone.Danger)
                SecondaryButton("Повторить", actions.onReload, Modifier.fillMaxWidth())
            }

            PurchaseUi.NothingOnSale -> Text(
                "Сейчас ничего не продаётся. Загляните позже.",
                color = AppTheme.colors.textSecondary, style = AppTheme.type.body,
            )

            is PurchaseUi.Choose -> {
                // Each tariff's section is followed by its description, which is drawn only when
                // non-blank.
                for (tariff in ui.tariffs) {
                    Section(tariff.name) {
                        for (p in tariff.terms) {
                            // Rows are disabled while busy, so the selection cannot change during
                            // invoice creation.
                            RowItem(
                                title = termTitle(p),
                                subtitle = termFacts(p),
                                selected = ui.selected?.id == p.id,
                                onClick = { actions.onSelect(p.id) },
                                enabled = !ui.busy,
                            )
                        }
                    }
                    if (tariff.description.isNotBlank())
                        Text(tariff.description, color = AppTheme.colors.textSecondary, style = AppTheme.type.bodySmall)
                }
                if (ui.methods.isNotEmpty()) {
                    Section("Способ оплаты") {
                        for (m in ui.methods) {
                            // A blank method name falls back to its id.
                            RowItem(
                                title = m.name.ifBlank { m.id },
                                selected = ui.chosenGateway == m.id,
                                onClick = { actions.onChooseGateway(m.id) },
                                enabled = !ui.busy,
                            )
                        }
                    }
                }
                Text(
                    "Каждая покупка — новое место для одного подключения. " +
                        "Оплата откроется в браузере.",
                    color = AppTheme.colors.textSecondary, style = AppTheme.type.bodySmall,
                )
                ui.error?.let { Banner(it, Tone.Danger) }
                val price = ui.selected?.priceText
                // While busy, the pay button is replaced by a progress line. Otherwise it is
                // disabled with no selection, and its label includes the price when one is known.
                if (ui.busy) ProgressLine("Создаю счёт…")
                else PrimaryButton(
                    if (price != null) "Оплатить $price" else "Оплатить",
                    actions.onPay, Modifier.fillMaxWidth(), enabled = ui.selected != null,
                )
            }

            is PurchaseUi.Waiting -> {
                // The invoice's own amount is preferred over the term price. With neither, sum is
                // empty and the sentence reads without an amount.
                val price = ui.invoice.amountText ?: ui.term?.priceText
                val sum = price?.let { " на $it" }.orEmpty()
                Text(
                    "Счёт$sum ждёт оплаты. Оплатите его на странице, которая открылась в " +
                        "браузере: подписка появится здесь сама.",
                    color = AppTheme.colors.text, style = AppTheme.type.body,
                )
                // An expiresAt of zero or less shows no expiry line.
                if (ui.invoice.expiresAt > 0)
                    Text(
                        "Счёт действует до ${Fmt.date(ui.invoice.expiresAt, offsetSeconds)}",
                        color = AppTheme.colors.textSecondary, style = AppTheme.type.bodySmall,
                    )
                ProgressLine("Жду подтверждения оплаты…")
                // Errors here use the Warning tone, since the invoice stays open and polling
                // continues.
                ui.error?.let { Banner(it, Tone.Warning) }
                if (ui.invoice.payUrl.startsWith("https://"))
                    PrimaryButton("Открыть оплату снова", actions.onReopen, Modifier.fillMaxWidth())
                SecondaryButton("Проверить оплату", actions.onCheck, Modifier.fillMaxWidth())
                // onAgain is the same callback that the Expired state uses to start a new invoice.
                TextAction("Другой тариф", actions.onAgain)
            }

            is PurchaseUi.Paid -> {
                Banner(
                    "Оплата получена. Место добавлено, подключение появится само",
                    Tone.Success,
                )
                // Paid offers only onDone; the new connection is expected to appear without
                // further action here.
                PrimaryButton("Готово", actions.onDone, Modifier.fillMaxWidth())
            }

            is PurchaseUi.Expired -> {
                Banner("Счёт не оплачен и закрыт", Tone.Warning)
                PrimaryButton("Создать новый счёт", actions.onAgain, Modifier.fillMaxWidth())
            }
        }
    }
}
