/*
 * Wraps the bound api's invoiceRefusal as a standalone (Int, String) -> BotException function.
 */
package io.dorvavo.desktop.data

import io.dorvavo.desktop.model.BotException

/**
 * Each call passes both arguments unchanged to bound.invoiceRefusal.
 */
internal class CreateInvoiceRefusalSecond(bound: HttpBotApi) : (Int, String) -> BotException by bound::invoiceRefusal
