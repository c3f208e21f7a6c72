package io.dorvavo.app.account

/** Сводка для блока «Подписка» во вкладке. */
internal data class AccountSummary(
    val signIn: String,
    val state: String,
    val tone: SummaryTone,
    val facts: List<Pair<String, String>>,
    val active: Boolean,
    val buyLabel: String,
    val renewInBot: Boolean,
    val note: String?,
)
