package io.dorvavo.app.account

import io.dorvavo.desktop.model.BotInvoice
import io.dorvavo.desktop.model.BotPaymentMethod
import io.dorvavo.desktop.model.BotPlan

/** Где сейчас покупка: выбор срока, ожидание оплаты или итог. */
sealed interface PurchaseUi {
    /** Грузим тарифы. */
    data object Loading : PurchaseUi

    /** В витрине нет сроков: покупать нечего. */
    data object NothingOnSale : PurchaseUi

    /**
     * Term selection screen; selected and chosenGateway stay null until the user picks, methods is
     * empty until payment methods are known, and busy with error carry request state.
     */
    data class Choose(
        val tariffs: List<Tariff>,
        val selected: BotPlan?,
        val busy: Boolean,
        val error: String?,
        /** Способы оплаты для выбора на экране. */
        val methods: List<BotPaymentMethod> = emptyList(),
        val chosenGateway: String? = null,
    ) : PurchaseUi

    /**
     * Invoice issued and awaiting payment; term may be null, and error reports a failure without
     * leaving this state.
     */
    data class Waiting(
        val invoice: BotInvoice,
        val term: BotPlan?,
        val error: String?,
    ) : PurchaseUi

    /** Срок истёк, не успев оплатиться. */
    data class Expired(val term: BotPlan?) : PurchaseUi

    /**
     * Payment completed; term may be null.
     */
    data class Paid(val term: BotPlan?) : PurchaseUi

    /** Покупка не удалась. */
    data class Failed(val message: String) : PurchaseUi
}
