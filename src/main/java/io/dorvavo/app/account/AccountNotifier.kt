package io.dorvavo.app.account

import io.dorvavo.desktop.model.BotState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Watches the bot state and emits account notices that have not been handled yet.
 *
 * The set of handled notice keys is kept in [BotState.noticed]; whenever the current
 * keys differ from it, the new set is persisted through [save].
 */
class AccountNotifier(
    private val state: StateFlow<BotState>,
    /** Persists the set of notice keys already handled. */
    private val save: suspend (Set<String>) -> Unit,
    private val now: () -> Long,
    private val offsetSeconds: () -> Int,
) {
    private val flow = MutableSharedFlow<AccountNotice>(
        extraBufferCapacity = 16,
    )
    val notices: SharedFlow<AccountNotice> = flow.asSharedFlow()

    fun start(scope: CoroutineScope) {
        scope.launch {
            state
                .collect { s ->
                    val noticed = s.noticed.toSet()
                    val (emitted, shown) = accountNotices(s, noticed, now(), offsetSeconds())
                    // Saving only on change keeps repeated identical states from writing storage
                    // again.
                    if (shown != noticed) save(shown)
                    // emit suspends once the 16 extra buffer slots are full and a subscriber lags,
                    // holding back the next state.
                    emitted.forEach { flow.emit(it) }
                }
        }
    }
}
