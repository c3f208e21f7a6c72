package io.dorvavo.desktop.data

import io.dorvavo.desktop.model.BotException

/** Refusal mapping used when creating an invoice. */
internal class CreateInvoiceRefusal(bound: HttpBotApi) : (Int, String) -> BotException by bound::invoiceRefusal
