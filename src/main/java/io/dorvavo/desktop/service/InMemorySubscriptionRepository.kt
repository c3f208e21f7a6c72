/*
 * Keeps one subscription state in memory behind a read-only flow, starting at null.
 */
package io.dorvavo.desktop.service

import io.dorvavo.desktop.model.SubscriptionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class InMemorySubscriptionRepository : SubscriptionRepository {
    private val flow = MutableStateFlow<SubscriptionState?>(null)
    override val state: StateFlow<SubscriptionState?> = flow.asStateFlow()
    /**
     * Passing null clears the stored state.
     */
    override fun save(state: SubscriptionState?) { flow.value = state }
}
