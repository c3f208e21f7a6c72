package io.dorvavo.desktop.service

import io.dorvavo.desktop.model.BotDocument
import io.dorvavo.desktop.model.BotInvoice
import io.dorvavo.desktop.model.BotPaymentMethod
import io.dorvavo.desktop.model.BotPlan
import io.dorvavo.desktop.model.BotSession
import io.dorvavo.desktop.model.BotState
import io.dorvavo.desktop.model.Profile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The DorvaVo account: its session, summary, places and their documents, account connections and
 * bot links, plans and invoices.
 */
class BotAccountManager {
    val state: StateFlow<BotState> = MutableStateFlow(BotState())

    /**
     * Keeps the data fresher while the returned handle is open (the account screen is shown);
     * signed out, there is nothing to watch.
     */
    fun watch(): AutoCloseable = if (state.value.session == null) AutoCloseable {} else throw NotImplementedError(ISSUE)

    suspend fun refresh(): Unit = throw NotImplementedError(ISSUE)

    suspend fun signOut(): Unit = throw NotImplementedError(ISSUE)

    /** Trades the sign-in [code] and its PKCE [verifier] for a session. */
    suspend fun exchange(code: String, verifier: String, redirectUri: String): BotSession = throw NotImplementedError(ISSUE)

    suspend fun completeLogin(session: BotSession): Unit = throw NotImplementedError(ISSUE)

    /** Adds a connection link from the bot and returns its profile. */
    suspend fun addLink(link: String): Profile = throw NotImplementedError(ISSUE)

    suspend fun removeLink(token: String): Unit = throw NotImplementedError(ISSUE)

    suspend fun startSlot(slotId: String): Unit = throw NotImplementedError(ISSUE)

    suspend fun stopSlot(slotId: String): Unit = throw NotImplementedError(ISSUE)

    suspend fun documents(slotId: String): List<BotDocument> = throw NotImplementedError(ISSUE)

    suspend fun addDocument(slotId: String, url: String): Unit = throw NotImplementedError(ISSUE)

    suspend fun deleteDocument(slotId: String, documentId: String): Unit = throw NotImplementedError(ISSUE)

    suspend fun checkDocument(slotId: String, documentId: String): BotDocument = throw NotImplementedError(ISSUE)

    suspend fun connectSlot(slotId: String, documentIds: List<String>): Unit = throw NotImplementedError(ISSUE)

    suspend fun plans(): List<BotPlan> = throw NotImplementedError(ISSUE)

    suspend fun paymentMethods(): List<BotPaymentMethod> = throw NotImplementedError(ISSUE)

    /** Opens (or reuses) the pending invoice for [termCode] paid through [gateway]. */
    suspend fun checkout(termCode: String, gateway: String): BotInvoice = throw NotImplementedError(ISSUE)

    /** The pending invoice as the bot sees it now; null when there is none. */
    suspend fun checkInvoice(): BotInvoice? = throw NotImplementedError(ISSUE)

    suspend fun dismissInvoice(): Unit = throw NotImplementedError(ISSUE)

    private companion object {
        const val ISSUE = "The DorvaVo account: sign in, summary, places and documents, connections, plans and payment"
    }
}
