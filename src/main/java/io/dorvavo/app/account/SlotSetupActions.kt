package io.dorvavo.app.account

/** User actions for slot setup; each defaults to a no-op. */
data class SlotSetupActions(
    val onStart: () -> Unit = {},
    val onStop: () -> Unit = {},
    val onAddDocument: (sourcePath: String) -> Unit = {},
    val onRemoveDocument: (hashHex: String) -> Unit = {},
    val onCheckDocument: (hashHex: String) -> Unit = {},
    val onConnect: () -> Unit = {},
)
