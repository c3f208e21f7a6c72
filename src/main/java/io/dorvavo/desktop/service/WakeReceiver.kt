package io.dorvavo.desktop.service

/** Suspends until the manager's wake channel delivers a signal. */
internal class WakeReceiver(private val manager: SubscriptionManager) {
    /**
     * Returns after a single signal; call again to wait for the next one.
     */
    suspend fun run() {
        manager.wake.receive()
    }
}
