/*
 * Exposes a nullable SubscriptionState as a StateFlow, with save accepting a state or null.
 */
package io.dorvavo.desktop.service

import io.dorvavo.desktop.model.SubscriptionState
import kotlinx.coroutines.flow.StateFlow

interface SubscriptionRepository {
    val state: StateFlow<SubscriptionState?>
    fun save(state: SubscriptionState?)
}
