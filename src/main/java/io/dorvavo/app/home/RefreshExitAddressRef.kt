package io.dorvavo.app.home

import io.dorvavo.desktop.service.ConnectionService
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [ConnectionService.refreshExitAddress]. */
private class RefreshExitAddressRef(connection: ConnectionService) :
    FunctionReferenceImpl(0, connection, ConnectionService::class.java, "refreshExitAddress", "refreshExitAddress()V", 0),
    () -> Unit {
    /**
     * Runs the call on the receiver bound at construction; the cast holds because the constructor
     * only accepts a ConnectionService.
     */
    override fun invoke() {
        (boundReceiver as ConnectionService).refreshExitAddress()
    }
}
