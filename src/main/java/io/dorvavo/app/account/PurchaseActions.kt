package io.dorvavo.app.account

/** Действия, общие для всех шагов покупки. */
internal data class PurchaseActions(
    val onSelect: (String) -> Unit = {},
    val onChooseGateway: (String) -> Unit = {},
    val onPay: () -> Unit = {},
    val onReopen: () -> Unit = {},
    val onCheck: () -> Unit = {},
    val onAgain: () -> Unit = {},
    val onDone: () -> Unit = {},
    val onReload: () -> Unit = {},
)
