/*
 * Subscription API for builds without subscription support: every call, from listing plans through
 * login, checkout, device removal and health checks, throws the same SubscriptionException from
 * one private helper. No endpoint, token or credential argument is ever read, and the Nothing
 * return types tell the compiler that code after any of these calls cannot run.
 */
package io.dorvavo.desktop.service

import io.dorvavo.desktop.model.ServiceEndpoint
import io.dorvavo.desktop.model.SubscriptionException

/** Подписка здесь не поддерживается. */
object NoSubscriptionApi : SubscriptionApi {
    /**
     * Every override routes through here, so the tag and message are identical for all calls.
     */
    private fun unsupported(): Nothing =
        throw SubscriptionException("unsupported", "Подписка здесь не поддерживается")
    /**
     * Nothing is a subtype of every type, so declaring it here is a valid override of whatever
     * result the interface declares.
     */
    override suspend fun plans(ep: ServiceEndpoint): Nothing = unsupported()
    override suspend fun register(ep: ServiceEndpoint, login: String, password: String, deviceName: String): Nothing = unsupported()
    /**
     * A null replaceDeviceId makes no difference, since the call fails before touching any
     * argument.
     */
    override suspend fun login(ep: ServiceEndpoint, login: String, password: String, deviceName: String, replaceDeviceId: String?): Nothing = unsupported()
    override suspend fun recover(ep: ServiceEndpoint, login: String, recoveryKey: String, newPassword: String, deviceName: String): Nothing = unsupported()
    override suspend fun account(ep: ServiceEndpoint, token: String): Nothing = unsupported()
    override suspend fun document(ep: ServiceEndpoint, token: String): Nothing = unsupported()
    override suspend fun keyDocument(ep: ServiceEndpoint, url: String): Nothing = unsupported()
    override suspend fun startTrial(ep: ServiceEndpoint, token: String): Nothing = unsupported()
    override suspend fun checkout(ep: ServiceEndpoint, token: String, planId: String): Nothing = unsupported()
    override suspend fun order(ep: ServiceEndpoint, token: String, orderId: String): Nothing = unsupported()
    override suspend fun changePassword(ep: ServiceEndpoint, token: String, password: String, newPassword: String): Nothing = unsupported()
    override suspend fun logout(ep: ServiceEndpoint, token: String): Nothing = unsupported()
    override suspend fun removeDevice(ep: ServiceEndpoint, token: String, deviceId: String): Nothing = unsupported()
    override suspend fun deleteAccount(ep: ServiceEndpoint, token: String, password: String): Nothing = unsupported()
    override suspend fun health(ep: ServiceEndpoint): Nothing = unsupported()
}
