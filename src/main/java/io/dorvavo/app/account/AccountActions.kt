package io.dorvavo.app.account

import io.dorvavo.desktop.model.BotSlot

/** Callbacks for the account screen; every one defaults to doing nothing. */
data class AccountActions(
    val onSignIn: () -> Unit = {},
    val onBuy: () -> Unit = {},
    val onRenewInBot: () -> Unit = {},
    val onReopenPayment: () -> Unit = {},
    val onCheckPayment: () -> Unit = {},
    val onDismissInvoice: () -> Unit = {},
    val onAddLink: () -> Unit = {},
    val onRemoveLink: (String) -> Unit = {},
    val onSignOut: () -> Unit = {},
    val onOpenConnection: (String) -> Unit = {},
    val onStartSlot: (String) -> Unit = {},
    val onStopSlot: (String) -> Unit = {},
    val onOpenSlot: (BotSlot) -> Unit = {},
)
