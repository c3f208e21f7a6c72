/*
 * Holds one immutable snapshot of bot state; every property has a default, so a bare constructor
 * call or serialized data with omitted fields yields an empty state.
 */
package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/**
 * Unlike links and noticed, slots defaults to null rather than an empty list, so absent and empty
 * stay distinguishable.
 */
@Serializable
data class BotState(
    val session: BotSession? = null,
    val subscription: BotSubscription? = null,
    val links: List<BotLink> = emptyList(),
    val lastError: String? = null,
    val preparing: Boolean = false,
    val connectionNote: String? = null,
    val pendingInvoice: BotPendingInvoice? = null,
    val noticed: List<String> = emptyList(),
    val slots: List<BotSlot>? = null,
)
