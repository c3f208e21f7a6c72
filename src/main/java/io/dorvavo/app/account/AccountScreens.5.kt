package io.dorvavo.app.account

import androidx.compose.runtime.Composable
import io.dorvavo.app.components.Banner
import io.dorvavo.app.components.Tone
import io.dorvavo.app.text.Fmt
import io.dorvavo.desktop.model.BotState

// AccountBanner picks one feedback banner from the bot's invoice, connection and error state.

@Composable
private fun AccountBanner(state: BotState, actions: AccountActions, offsetSeconds: Int) {
    val invoice = state.pendingInvoice?.invoice
    // Branch order sets priority: paid beats expired, any invoice hides connection and error
    // notes, and nothing renders when all are absent.
    when {
        // Only the paid and expired banners offer a close button wired to onDismissInvoice.
        invoice?.paid == true -> Banner(
            "Оплата получена",
            Tone.Success,
            closeLabel = "Закрыть",
            onClose = actions.onDismissInvoice,
        )

        invoice?.expired == true -> Banner(
            "Счёт не оплачен и закрыт",
            Tone.Warning,
            closeLabel = "Закрыть",
            onClose = actions.onDismissInvoice,
        )

        // Unpaid, unexpired invoice: the amount clause is left out when amountText is null, and
        // the deadline only when expiresAt is positive, so zero means no deadline.
        invoice != null -> Banner(
            "Счёт${invoice.amountText?.let { " на $it" }.orEmpty()} ждёт оплаты" +
                if (invoice.expiresAt > 0) " до ${Fmt.date(invoice.expiresAt, offsetSeconds)}" else "",
            Tone.Info,
        )

        state.connectionNote != null -> Banner(state.connectionNote, Tone.Warning)
        state.lastError != null -> Banner("Не удалось обновить: ${state.lastError}", Tone.Warning)
    }
}
