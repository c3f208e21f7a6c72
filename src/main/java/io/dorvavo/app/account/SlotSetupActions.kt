package io.dorvavo.app.account

/** User actions for slot setup; each defaults to a no-op. */
data class SlotSetupActions(
    val onStart: () -> Unit = {},
    val onStop: () -> Unit = {},
    val onAddDocument: (url: String) -> Unit = {},
    val onRemoveDocument: (documentId: String) -> Unit = {},
    val onCheckDocument: (documentId: String) -> Unit = {},
    val onConnect: () -> Unit = {},
)
